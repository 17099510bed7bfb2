/*
 * Supplies fixed composable lambdas for settings rows and buttons: trailing chevrons, a status
 * pill, a centered logout row, empty trailing slots and text labels. Each is a val created once
 * when the object first initializes, so callers get the same lambda instance on every
 * recomposition instead of a new one. Nine of the ten take a RowScope receiver, so they can only
 * be invoked from a Row-based slot; logoutContent has no receiver.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WebHot

internal object SettingsSlots {
    // Safe singletons with no captured state
    internal val nameChevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }

    /**
     * Both StatusPill arguments are constants, so this slot shows the same "On" state wherever it
     * is used.
     */
    internal val permissionsPill: @Composable RowScope.() -> Unit = {
        StatusPill(true, "On")
    }

    internal val companyChevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }

    internal val mobileChevron: @Composable RowScope.() -> Unit = {
        Chevron()
    }

    /**
     * Icon and label share the WebHot tint so the whole row reads as one action.
     */
    internal val logoutContent: @Composable () -> Unit = {
        Row(
            Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The description is null because the adjacent "Log out" text already labels the
            // action.
            Icon(
                Icons.AutoMirrored.Filled.Logout,
                contentDescription = null,
                tint = WebHot,
                modifier = Modifier.size(18.dp)
            )
            // The two leading spaces form the gap after the icon, since the Row sets no spacing
            // between its children.
            Text(
                "  Log out",
                color = WebHot,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // Empty slot content
    internal val shareSummaryTrailing: @Composable RowScope.() -> Unit = {
    }

    internal val shareAppTrailing: @Composable RowScope.() -> Unit = {
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text("Update")
    }
}
