/*
 * Lays out the settings page as one scrolling column of titled sections, each a run of tappable
 * rows whose trailing content is a chevron, a status pill or a fixed slot. All data arrives as
 * parameters and every action leaves through a callback; the screen itself keeps only the field
 * being edited and the last test-find answer. Tapping an editable row stores its title, current
 * value and a save function, which opens a single text dialog. Saving trims the text and runs that
 * function: name, mobile and second e-mail go through onUpdateProfileField, the company through
 * onSaveProfile. Fixed trailing and button content comes from SettingsSlots.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.appinfo.AppUpdate
import com.example.data.model.RecordingMatchStatus
import com.example.data.model.UserProfile
import com.example.data.web.WebAccount
import com.example.data.web.WebApi
import com.example.ui.CallViewModel
import com.example.ui.theme.WebMuted
import com.example.ui.theme.WebOk
import com.example.ui.theme.WebOkBg
import com.example.ui.theme.WebSunk

/**
 * Screen 4: profile, verification, recording setup, the web account, sharing, updates and log
 * out. Name, mobile and second e-mail also go to the web account; the company is kept here only.
 */
@Composable
fun SettingsScreen(
    profile: UserProfile,
    recordingMatchStatus: RecordingMatchStatus,
    syncProgressText: String?,
    onOpenFolderPicker: () -> Unit,
    onTestFindLastRecording: ((String) -> Unit) -> Unit,
    onSetPhoneBrand: (String) -> Unit,
    onSaveProfile: (UserProfile) -> Unit,
    onUpdateProfileField: (UserProfile, String?, String?, String?) -> Unit,
    verifyInfo: WebApi.VerifyInfo?,
    onStartVerification: () -> Unit,
    onSendEmailVerification: (Int) -> Unit,
    onRefreshVerifyInfo: () -> Unit,
    onCheckUpdate: () -> Unit,
    isCheckingUpdate: Boolean,
    updateCheckNote: String?,
    updateAvailable: AppUpdate.Result.Available?,
    onDownloadUpdate: (String) -> Unit,
    onDismissUpdate: () -> Unit,
    webAccount: WebAccount,
    webBusy: Boolean,
    webTestResult: String?,
    pendingWebSyncCount: Int,
    uploadOnMobileData: Boolean,
    onUpdateUploadOnMobileData: (Boolean) -> Unit,
    onTestConnection: () -> Unit,
    onSyncNow: () -> Unit,
    onOpenWeb: () -> Unit,
    onDismissPasswordNotice: () -> Unit,
    onShareYesterdaySummary: () -> Unit,
    onShareApk: () -> Unit,
    onEmailApk: () -> Unit,
    onShareDownloadLink: () -> Unit,
    onOpenPermissions: () -> Unit,
    onLogout: () -> Unit,
) {
    // An object of fixed lambdas, so rows that need the same trailing content get the same
    // instance on every recomposition.
    val slots = SettingsSlots
    // The field being edited: its title, its current value and what saving it does.
    var editing by remember { mutableStateOf<Triple<String, String, (String) -> Unit>?>(null) }
    // Filled by the callback handed to onTestFindLastRecording; null until that callback answers,
    // then shown under the button.
    var lastRecording by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionTitle("Profile")
        // Each editable row builds its save function at tap time, capturing the profile as it was
        // then. The changed field goes in twice: in the copied profile and in its own slot of
        // onUpdateProfileField, with null in the other two.
        SettingsRow("Name", profile.userName, slots.nameChevron) {
            editing = Triple("Name", profile.userName) { v -> onUpdateProfileField(profile.copy(userName = v), v, null, null) }
        }
        // Company takes the other path: only onSaveProfile with the copied profile, no field
        // arguments.
        SettingsRow("Company", profile.companyName, slots.companyChevron) {
            editing = Triple("Company", profile.companyName) { v -> onSaveProfile(profile.copy(companyName = v)) }
        }
        // Example: saving mobile 98765 sends (profile with mobileNumber 98765, null, 98765, null).
        SettingsRow("Mobile number", profile.mobileNumber, slots.mobileChevron) {
            editing = Triple("Mobile number", profile.mobileNumber) { v -> onUpdateProfileField(profile.copy(mobileNumber = v), null, v, null) }
        }
        // The second e-mail fills the third field slot; this row builds its chevron inline instead
        // of taking one from SettingsSlots.
        SettingsRow("Second e-mail", profile.secondaryEmail, { Chevron() }) {
            editing = Triple("Second e-mail", profile.secondaryEmail) { v -> onUpdateProfileField(profile.copy(secondaryEmail = v), null, null, v) }
        }

        SectionTitle("Verification")
        // A null verifyInfo shows a blank value and the grey Verify pill; only verified == true
        // turns it green. The tap calls onStartVerification whatever the state.
        SettingsRow("Mobile", verifyInfo?.mobile.orEmpty(), { StatusPill(verifyInfo?.verified == true, if (verifyInfo?.verified == true) "Verified" else "Verify") }, onStartVerification)
        // Tapping always asks for a link to e-mail number 1, even when the pill already reads
        // Verified.
        SettingsRow("E-mail", verifyInfo?.email.orEmpty(), { StatusPill(verifyInfo?.emailVerified == true, if (verifyInfo?.emailVerified == true) "Verified" else "Send link") }) {
            onSendEmailVerification(1)
        }
        // The second address row appears only when the server reports a non-blank email2; its tap
        // asks for e-mail number 2.
        if (verifyInfo?.email2.orEmpty().isNotBlank()) {
            SettingsRow("Second e-mail", verifyInfo?.email2.orEmpty(), { StatusPill(verifyInfo?.email2Verified == true, if (verifyInfo?.email2Verified == true) "Verified" else "Send link") }) {
                onSendEmailVerification(2)
            }
        }
        // Refresh only asks the caller to reload; the rows change when a new verifyInfo arrives as
        // a parameter.
        TextButton(onClick = onRefreshVerifyInfo) { Text("Refresh") }

        SectionTitle("Recordings")
        // Reaching this screen means the permissions screen was passed.
        SettingsRow("Permissions", "", slots.permissionsPill, onOpenPermissions)
        // A blank folder name reads "Not chosen".
        SettingsRow("Recording folder", profile.recordingFolderName.ifBlank { "Not chosen" }, { Chevron() }, onOpenFolderPicker)
        // Both numbers are shown as given, e.g. "12 of 20 connected calls have a recording".
        Text(
            "${recordingMatchStatus.callsWithRecordingsSynced} of ${recordingMatchStatus.connectedCalls} connected calls have a recording",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Shown only while the caller passes progress text.
        syncProgressText?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The caller receives a function to report its answer; calling it stores the text in
        // lastRecording and recomposes.
        TextButton(onClick = { onTestFindLastRecording { lastRecording = it } }) { Text("Find my last recording") }
        lastRecording?.let { Text(it, fontSize = 12.sp) }
        // A blank saved brand falls back to detection for display only; nothing is saved until a
        // brand is picked and sent to onSetPhoneBrand.
        PhoneBrandGuide(selectedKey = profile.phoneBrand.ifBlank { detectPhoneBrand() }, onSelect = onSetPhoneBrand)

        SectionTitle("CallAssist web")
        // The card receives the same log-out action as the bottom row, as onSignOut.
        WebAccountCard(
            account = webAccount,
            pendingCount = pendingWebSyncCount,
            uploadOnMobileData = uploadOnMobileData,
            isBusy = webBusy,
            testResult = webTestResult,
            onTestConnection = onTestConnection,
            onSyncNow = onSyncNow,
            onSetUploadOnMobileData = onUpdateUploadOnMobileData,
            onOpenWeb = onOpenWeb,
            onSignOut = onLogout,
            onDismissPasswordNotice = onDismissPasswordNotice,
        )

        SectionTitle("Share")
        // These rows pass an empty value, so SettingsRow shows the title alone; the last two build
        // their empty trailing lambdas inline.
        SettingsRow("Share yesterday's summary", "", slots.shareSummaryTrailing, onShareYesterdaySummary)
        SettingsRow("Share the app", "", slots.shareAppTrailing, onShareApk)
        SettingsRow("E-mail the app", "", {}, onEmailApk)
        SettingsRow("Share download link", "", {}, onShareDownloadLink)

        SectionTitle("App update")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled while a check runs, so no second check starts from here; the spinner sits
            // beside it.
            TextButton(onClick = onCheckUpdate, enabled = !isCheckingUpdate) { Text("Check for update") }
            if (isCheckingUpdate) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        updateCheckNote?.let {
            // The caller's up-to-date constant is shown as a plain sentence; any other note is
            // shown as it comes.
            Text(if (it == CallViewModel.UPDATE_NOTE_LATEST) "You have the latest version" else it, fontSize = 12.sp)
        }
        // Update passes the offered apkUrl to onDownloadUpdate; Later only calls onDismissUpdate,
        // and the block goes away when the caller clears updateAvailable.
        if (updateAvailable != null) {
            Text("Version ${updateAvailable.versionName} is available", fontWeight = FontWeight.SemiBold)
            if (updateAvailable.notes.isNotBlank()) Text(updateAvailable.notes, fontSize = 12.sp)
            Row {
                Button(onClick = { onDownloadUpdate(updateAvailable.apkUrl) }, content = slots.updateLabel)
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onDismissUpdate) { Text("Later") }
            }
        }

        HorizontalDivider()
        // A tap anywhere on the full-width surface logs out; its content is the shared
        // icon-and-label row.
        Surface(onClick = onLogout, modifier = Modifier.fillMaxWidth().testTag("settings_logout"), content = slots.logoutContent)
    }

    // The typed text starts from the stored value; this block leaves composition whenever editing
    // is cleared, so each opening starts afresh.
    editing?.let { (title, value, save) ->
        var text by remember(title) { mutableStateOf(value) }
        // Back, an outside tap and Cancel all drop the typed text; only Save runs the stored
        // function, with the text trimmed, e.g. " Acme " saves as "Acme".
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(title) },
            text = {
                OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, modifier = Modifier.testTag("settings_edit_field"))
            },
            confirmButton = { TextButton(onClick = { save(text.trim()); editing = null }, content = slots.saveLabel) },
            dismissButton = { TextButton(onClick = { editing = null }, content = slots.cancelLabel) },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The top padding separates each section from the rows above it.
    Text(text, modifier = Modifier.padding(top = 10.dp), fontWeight = FontWeight.Bold, fontSize = 15.sp)
}

/** A tappable settings line: title, its current value, and a trailing slot. */
@Composable
private fun SettingsRow(title: String, value: String, trailing: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    // The whole row is the tap target; the test tag is built from the title, e.g. settings_Name.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp).testTag("settings_$title"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp)
            // A blank value adds no second line, as in the share rows.
            if (value.isNotBlank()) Text(value, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The trailing slot gets whatever width the weighted text column leaves.
        trailing()
    }
}

@Composable
internal fun Chevron() {
    // Decorative only; with no content description, screen readers stay on the row's text.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A small rounded label, green when on. */
@Composable
internal fun StatusPill(on: Boolean, label: String) {
    // RoundedCornerShape(50) is a percentage, so both ends are fully round.
    Surface(color = if (on) WebOkBg else WebSunk, shape = RoundedCornerShape(50)) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = if (on) WebOk else WebMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
