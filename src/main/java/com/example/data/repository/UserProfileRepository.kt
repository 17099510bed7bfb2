/*
 * Keeps the user profile in a private SharedPreferences file and exposes it as a StateFlow that is
 * loaded once at construction. Every setter copies the current flow value, changes some fields and
 * passes the result to saveProfile. saveProfile writes every key and then publishes the profile to
 * the flow. The flow, not the preferences, is therefore the source each setter starts from.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UserProfileRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("call_assist_profile", Context.MODE_PRIVATE)
    
    /**
     * loadProfile runs during construction and reads prefs, so prefs must stay declared above this
     * line or it would still be null here.
     */
    private val _userProfile = MutableStateFlow(loadProfile())
    val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()
    
    /**
     * Missing string keys become empty strings. The analyse, sync and briefing toggles default to
     * on, and the consent and tip flags default to off. Custom tabs are stored as one
     * newline-joined string, so empty or blank lines are dropped when read.
     */
    private fun loadProfile(): UserProfile {
        return UserProfile(
            userName = prefs.getString(KEY_USER_NAME, "") ?: "",
            companyName = prefs.getString(KEY_COMPANY_NAME, "") ?: "",
            mobileNumber = prefs.getString(KEY_MOBILE, "") ?: "",
            recordingFolderUri = prefs.getString(KEY_RECORDING_FOLDER_URI, "") ?: "",
            recordingFolderName = prefs.getString(KEY_RECORDING_FOLDER_NAME, "") ?: "",
            primaryEmail = prefs.getString(KEY_EMAIL_1, "") ?: "",
            secondaryEmail = prefs.getString(KEY_EMAIL_2, "") ?: "",
            autoAnalyseEnabled = prefs.getBoolean(KEY_AUTO_ANALYSE, true),
            autoSyncAfterCallEnabled = prefs.getBoolean(KEY_AUTO_SYNC_AFTER_CALL, true),
            dailyBriefingEnabled = prefs.getBoolean(KEY_DAILY_BRIEFING, true),
            isConsentGranted = prefs.getBoolean(KEY_CONSENT_GRANTED, false),
            isTipDismissed = prefs.getBoolean(KEY_TIP_DISMISSED, false),
            customTabs = (prefs.getString(KEY_CUSTOM_TABS, "") ?: "")
                .split('\n')
                .map(String::trim)
                .filter(String::isNotEmpty),
            phoneBrand = prefs.getString(KEY_PHONE_BRAND, "") ?: ""
        )
    }

    /**
     * Names, mobile and emails are trimmed only in storage, while the flow receives the profile
     * exactly as passed. Trimmed values therefore appear in the flow only after a fresh load.
     */
    fun saveProfile(profile: UserProfile) {
        prefs.edit()
            .putString(KEY_USER_NAME, profile.userName.trim())
            .putString(KEY_COMPANY_NAME, profile.companyName.trim())
            .putString(KEY_MOBILE, profile.mobileNumber.trim())
            .putString(KEY_RECORDING_FOLDER_URI, profile.recordingFolderUri)
            .putString(KEY_RECORDING_FOLDER_NAME, profile.recordingFolderName)
            .putString(KEY_EMAIL_1, profile.primaryEmail.trim())
            .putString(KEY_EMAIL_2, profile.secondaryEmail.trim())
            .putBoolean(KEY_AUTO_ANALYSE, profile.autoAnalyseEnabled)
            .putBoolean(KEY_AUTO_SYNC_AFTER_CALL, profile.autoSyncAfterCallEnabled)
            .putBoolean(KEY_DAILY_BRIEFING, profile.dailyBriefingEnabled)
            .putBoolean(KEY_CONSENT_GRANTED, profile.isConsentGranted)
            .putBoolean(KEY_TIP_DISMISSED, profile.isTipDismissed)
            .putString(KEY_CUSTOM_TABS, profile.customTabs.joinToString("\n"))
            .putString(KEY_PHONE_BRAND, profile.phoneBrand)
            .apply()
        // apply() only queues the disk write, so the flow is updated without waiting for it to
        // finish.
        _userProfile.value = profile
    }

    /**
     * The whole profile is rewritten, not only the consent key.
     */
    fun setConsentGranted(granted: Boolean) {
        val current = _userProfile.value
        saveProfile(current.copy(isConsentGranted = granted))
    }

    fun setTipDismissed(dismissed: Boolean) {
        val current = _userProfile.value
        saveProfile(current.copy(isTipDismissed = dismissed))
    }

    fun addCustomTab(name: String) {
        // Newlines become spaces because tabs are stored newline-separated. For example, "A\nB" is
        // saved as the single tab "A B" instead of splitting into two.
        val clean = name.trim().replace('\n', ' ')
        if (clean.isBlank()) return
        val current = _userProfile.value
        // Duplicates are checked case-insensitively, so adding "Hot" while "hot" exists does
        // nothing.
        if (current.customTabs.any { it.equals(clean, ignoreCase = true) }) return
        saveProfile(current.copy(customTabs = current.customTabs + clean))
    }

    fun removeCustomTab(name: String) {
        val current = _userProfile.value
        // Matching here is exact and case-sensitive, and every equal entry is removed.
        saveProfile(current.copy(customTabs = current.customTabs.filterNot { it == name }))
    }

    /**
     * The URI and display name are stored untrimmed and always replaced together.
     */
    fun setRecordingFolder(uriString: String, displayName: String) {
        val current = _userProfile.value
        saveProfile(
            current.copy(
                recordingFolderUri = uriString,
                recordingFolderName = displayName
            )
        )
    }

    /**
     * These are the stored key names, and renaming one leaves values saved under the old key
     * unread.
     */
    companion object {
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_COMPANY_NAME = "company_name"
        private const val KEY_MOBILE = "mobile_number"
        private const val KEY_RECORDING_FOLDER_URI = "recording_folder_uri"
        private const val KEY_RECORDING_FOLDER_NAME = "recording_folder_name"
        private const val KEY_EMAIL_1 = "email_1"
        private const val KEY_EMAIL_2 = "email_2"
        private const val KEY_AUTO_ANALYSE = "auto_analyse_enabled"
        private const val KEY_AUTO_SYNC_AFTER_CALL = "auto_sync_after_call_enabled"
        private const val KEY_DAILY_BRIEFING = "daily_briefing_enabled"
        private const val KEY_CONSENT_GRANTED = "consent_granted"
        private const val KEY_TIP_DISMISSED = "tip_dismissed"
        private const val KEY_CUSTOM_TABS = "custom_tabs"
        private const val KEY_PHONE_BRAND = "phone_brand"
    }
}
