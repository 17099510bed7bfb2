package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.data.model.UserProfile
import com.example.ui.CallViewModel

/**
 * Always passes true; this handler never calls pushToWeb with false.
 */
internal fun pushToWebClicked(viewModel: CallViewModel) {
    viewModel.pushToWeb(true)
}

internal fun uploadOnMobileDataChanged(viewModel: CallViewModel, it: Boolean) {
    viewModel.setUploadOnMobileData(it)
}

/**
 * The URL is read from the view model each time the click fires, so a changed home URL is picked
 * up without recomposing.
 */
internal fun openWebViewClicked(viewModel: CallViewModel) {
    viewModel.openWebView(viewModel.webHomeUrl())
}

internal fun dismissPasswordNoticeClicked(viewModel: CallViewModel) {
    viewModel.dismissPasswordNotice()
}

internal fun phoneBrandChanged(viewModel: CallViewModel, it: String) {
    viewModel.setPhoneBrand(it)
}

/**
 * The callback gets the line of text that describes what was found.
 */
internal fun testFindLastRecordingClicked(viewModel: CallViewModel, callback: (String) -> Unit) {
    viewModel.testFindLastRecording(callback)
}

internal fun profileSaved(viewModel: CallViewModel, p: UserProfile, name: String?, mobile: String?, email: String?) {
    viewModel.updateProfileField(p, name, mobile, email)
}

internal fun mobileVerificationClicked(viewModel: CallViewModel) {
    viewModel.openMobileVerification()
}

internal fun emailVerificationSent(viewModel: CallViewModel, it: Int) {
    viewModel.sendEmailVerification(it)
}

internal fun verifyInfoRefreshClicked(viewModel: CallViewModel) {
    viewModel.refreshVerifyInfo()
}

private fun messageShown(viewModel: CallViewModel, it: String) {
    viewModel.showMessage(it)
}

/**
 * Two-line menu entry with a semibold title over a smaller subtitle in the muted onSurfaceVariant
 * color. The tag sits on the whole item, so UI tests can find and click the row.
 */
@Composable
internal fun SyncMenuItem(title: String, subtitle: String, testTag: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        onClick = onClick,
        modifier = Modifier.testTag(testTag),
    )
}
