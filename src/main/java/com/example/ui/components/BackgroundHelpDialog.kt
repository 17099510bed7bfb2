package com.example.ui.components

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.example.data.sync.BackgroundSetup

/**
 * Dismissing only calls onDismiss. The brand step is marked confirmed only by "All granted", and
 * "Allow now" leaves the dialog open so the user can confirm after returning.
 */
@Composable
fun BackgroundHelpDialog(onDone: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Keep recording in the background") },
        text = { Text("Android may stop the recorder when you close the app or lock the phone — very common on OPPO, Vivo, Xiaomi, Realme and Samsung.\n\nTap \"Allow now\", then in the settings screen that opens, tap Background activity → Allow. Go back here and tap \"All granted\".") },
        confirmButton = {
            Button(onClick = { BackgroundSetup.setBrandConfirmed(context, true); onDone() }) {
                Text("All granted")
            }
        },
        dismissButton = { TextButton(onClick = { openBackgroundSettings(context) }) { Text("Allow now") } }
    )
}

/**
 * Opens a settings screen so the user can enable background running: if the app is not yet
 * battery-exempt and the exemption request can be shown, that request is used; otherwise the
 * brand-specific settings screen is opened.
 */
fun openBackgroundSettings(context: Context) {
    // An app that is already exempt goes straight to the brand screen. A false result from
    // requestExemption means the request could not be shown, so it falls through to the brand
    // screen too.
    if (!BackgroundSetup.batteryExempt(context) && BackgroundSetup.requestExemption(context)) return
    BackgroundSetup.openBrandSettings(context)
}

/**
 * Returns true when the phone needs brand-specific steps, so the caller can show the guide.
 * Otherwise requests the battery-optimization exemption, falls back to the app settings
 * screen if that request can't be shown, and returns false.
 */
fun askRunInBackground(context: Context): Boolean {
    if (BackgroundSetup.needsBrandSteps()) return true
    // Without this fallback, a phone that can't show the exemption request would open nothing.
    if (!BackgroundSetup.requestExemption(context)) BackgroundSetup.openAppSettings(context)
    return false
}
