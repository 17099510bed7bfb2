/*
 * Shows a dialog naming the required version and the installed one, with optional notes and a
 * single download button. Its dismiss callback does nothing and back and outside taps are switched
 * off, so it stays until the caller stops showing it.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.data.appinfo.AppUpdate

/**
 * Blocking dialog for an update the site marks as required: back and taps outside do nothing, so
 * the download is the only way on.
 */
@Composable
fun UpdateRequiredDialog(
    info: AppUpdate.Result.Available,
    currentVersionLabel: String,
    onDownload: () -> Unit,
) {
    // No dismiss button is given; the download button is the only action.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null) },
        title = { Text("Update required") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both versions are shown as passed, e.g. "Version 2.1 is needed to keep using
                // CallAssist. This phone has 2.0."
                Text("Version ${info.versionName} is needed to keep using CallAssist. This phone has $currentVersionLabel.")
                // Blank notes add nothing, as in the update banner.
                if (info.notes.isNotBlank()) {
                    Text(info.notes, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        confirmButton = {
            Button(onClick = onDownload, modifier = Modifier.testTag("update_required_download")) {
                Text("Download update")
            }
        },
    )
}
