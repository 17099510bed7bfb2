/*
 * Renders the signed-in view of the web account card from caller-supplied values and reports every
 * user action back through the callbacks, so the card keeps no state of its own. Content is
 * stacked in a fixed order: the account header, optional notices, the upload-network choice, the
 * connection test row, and the sync, open and sign-out actions. NoticeStrip is shared by the
 * password reminder and the test result, and differs only in whether a Dismiss button appears.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.web.WebAccount
import com.example.ui.theme.WebOk

/**
 * The signed-in state of the "CallAssist web" card: who you are signed
 * in as, the upload-on-mobile-data choice, and the "Test connection" row that
 * helps answer "why don't my calls show on the web?".
 */
@Composable
fun WebAccountCard(
    account: WebAccount,
    pendingCount: Int,
    uploadOnMobileData: Boolean,
    isBusy: Boolean,
    testResult: String?,
    onTestConnection: () -> Unit,
    onSyncNow: () -> Unit,
    onSetUploadOnMobileData: (Boolean) -> Unit,
    onOpenWeb: () -> Unit,
    onSignOut: () -> Unit,
    onDismissPasswordNotice: () -> Unit,
) {
    // Every child of this column, including notices that may be absent, is spaced 8dp apart, so
    // hidden strips leave no gap.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.CheckCircle, null,
                Modifier.size(18.dp), tint = WebOk,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name and URL column all width left after the icon and spacer.
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only userName falls back to a generic phrase, so "  "
                // renders "Signed in as your account".
                Text(
                    "Signed in as ${account.userName.ifBlank { "your account" }}",
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                // maxLines = 1 keeps a long base URL from wrapping and pushing the rest of the
                // card down.
                Text(
                    account.baseUrl,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }

        // The card never clears this flag; dismissing only calls onDismissPasswordNotice, so the
        // strip stays until the caller passes an account with mustChangePassword false.
        if (account.mustChangePassword) {
            NoticeStrip(
                text = "Open the CallAssist website once to choose your own password.",
                onDismiss = onDismissPasswordNotice,
            )
        }

        // A null testResult hides the strip, and passing null for onDismiss leaves it without a
        // Dismiss button, so only the caller can clear it.
        if (testResult != null) {
            NoticeStrip(text = testResult, onDismiss = null)
        }

        // Upload network choice.
        Text("Upload recordings on", fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips read the same boolean, so exactly one is selected at a time; tapping the
            // already-selected chip still calls the callback with the value it already has.
            FilterChip(
                selected = uploadOnMobileData,
                onClick = { onSetUploadOnMobileData(true) },
                label = { Text("Any network") },
                modifier = Modifier.testTag("web_upload_any_network"),
            )
            FilterChip(
                selected = !uploadOnMobileData,
                onClick = { onSetUploadOnMobileData(false) },
                label = { Text("Wi-Fi only") },
                modifier = Modifier.testTag("web_upload_wifi_only"),
            )
        }
        // The helper text follows the same boolean as the chips, so it always describes the
        // currently selected choice.
        Text(
            if (uploadOnMobileData) {
                "Recordings go up as soon as each call ends. Call details are " +
                    "always sent straight away."
            } else {
                "Recordings wait for Wi-Fi. Call details are always sent " +
                    "straight away."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp, lineHeight = 14.sp,
        )

        // "Why don't my calls show on the web?" lives behind the Test button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Calls not showing on the web? Test checks this phone can reach " +
                    "the CallAssist server.",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, lineHeight = 14.sp,
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled while isBusy is true, so taps cannot trigger onTestConnection
            // again until the caller clears the flag.
            OutlinedButton(
                onClick = onTestConnection,
                enabled = !isBusy,
                modifier = Modifier.height(36.dp).testTag("web_test_connection"),
                contentPadding = ButtonDefaults.TextButtonContentPadding,
            ) {
                // The fixed 36dp button height keeps the row from changing size when the label is
                // swapped for the 14dp spinner.
                if (isBusy) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                } else {
                    Text("Test", fontSize = 12.sp)
                }
            }
        }

        // Sync now shows how many calls still wait to be sent.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onSyncNow, modifier = Modifier.testTag("web_sync_now")) {
                // Only a positive count is shown, so 3 gives "Sync now (3)" while 0 or a negative
                // value gives plain "Sync now".
                Text(if (pendingCount > 0) "Sync now ($pendingCount)" else "Sync now")
            }
            // Unlike Test, these actions are not disabled by isBusy and stay tappable while a test
            // runs.
            TextButton(onClick = onOpenWeb) { Text("Open web") }
            TextButton(onClick = onSignOut, modifier = Modifier.testTag("web_sign_out")) { Text("Sign out") }
        }
    }
}

/**
 * Draws an info row on a tinted surface; a null onDismiss omits the Dismiss button.
 */
@Composable
private fun NoticeStrip(text: String, onDismiss: (() -> Unit)?) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Info, null, Modifier.size(15.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets long text wrap within the space left after the icon, keeping the
            // optional Dismiss button at the right edge.
            Text(
                text, Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 12.sp, lineHeight = 16.sp,
            )
            if (onDismiss != null) {
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        }
    }
}
