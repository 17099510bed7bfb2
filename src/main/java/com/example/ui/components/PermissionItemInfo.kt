package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All fields are read-only, so a change in isGranted needs a new copy.
 */
data class PermissionItemInfo(
    val key: String,
    val title: String,
    val description: String,
    val icon: ImageVector,
    val isMandatory: Boolean,
    val isGranted: Boolean,
    val isActionOnly: Boolean = false,
    val actionText: String = "Grant",
    val grantedText: String = "Granted",
)
