package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Icon, title and subtitle describing a permission. */
internal data class PermissionLabel(val icon: ImageVector, val title: String, val subtitle: String)
