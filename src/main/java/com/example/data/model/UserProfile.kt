package com.example.data.model

/**
 * The user's settings as UserProfileRepository stores them. The three feature toggles default on;
 * consent and the dismissed tip default off.
 */
data class UserProfile(
    val userName: String = "",
    val companyName: String = "",
    val mobileNumber: String = "",
    val recordingFolderUri: String = "",
    val recordingFolderName: String = "",
    val primaryEmail: String = "",
    val secondaryEmail: String = "",
    val autoAnalyseEnabled: Boolean = true,
    val autoSyncAfterCallEnabled: Boolean = true,
    val dailyBriefingEnabled: Boolean = true,
    val isConsentGranted: Boolean = false,
    val isTipDismissed: Boolean = false,
    val customTabs: List<String> = emptyList(),
    val phoneBrand: String = ""
)
