package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.data.appinfo.AppUpdate
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallRecordEntity
import com.example.data.model.DashboardStats
import com.example.data.model.DateFilterRange
import com.example.data.model.RecordingMatchStatus
import com.example.data.model.UserProfile
import com.example.data.sync.BackgroundSetup
import com.example.data.web.WebAccount
import com.example.data.web.WebApi
import com.example.ui.CallViewModel
import com.example.ui.components.missingRuntimePermissions
import com.example.ui.components.VerifyState

// State readers, setters and event callbacks used by the call assistant screen.

private fun isLoggedInValue(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value

private fun webAccountValue(webAccount: State<WebAccount?>): WebAccount? = webAccount.value

private fun isWebBusyValue(isWebBusy: State<Boolean>): Boolean = isWebBusy.value

private fun webErrorValue(webError: State<String?>): String? = webError.value

private fun webTestResultValue(webTestResult: State<String?>): String? = webTestResult.value

private fun pendingWebSyncCountValue(pendingWebSyncCount: State<Int>): Int = pendingWebSyncCount.value

private fun uploadOnMobileDataValue(uploadOnMobileData: State<Boolean>): Boolean = uploadOnMobileData.value

private fun hasSeenPermissionsScreenValue(hasSeenPermissionsScreen: State<Boolean>): Boolean = hasSeenPermissionsScreen.value

internal fun currentScreenValue(currentScreen: State<Int>): Int = currentScreen.value

internal fun userProfileValue(userProfile: State<UserProfile>): UserProfile = userProfile.value

private fun dashboardStatsValue(dashboardStats: State<DashboardStats?>): DashboardStats? = dashboardStats.value

private fun selectedDateRangeValue(selectedDateRange: State<DateFilterRange>): DateFilterRange = selectedDateRange.value

internal fun uniqueOnlyValue(uniqueOnly: State<Boolean>): Boolean = uniqueOnly.value

private fun isCheckingUpdateValue(isCheckingUpdate: State<Boolean>): Boolean = isCheckingUpdate.value

private fun updateCheckNoteValue(updateCheckNote: State<String?>): String? = updateCheckNote.value

internal fun updateAvailableValue(updateAvailable: State<AppUpdate.Result.Available?>): AppUpdate.Result.Available? = updateAvailable.value

internal fun filteredDashboardCallsValue(filteredDashboardCalls: State<List<CallRecordEntity>>): List<CallRecordEntity> = filteredDashboardCalls.value

internal fun filteredNumberCountsValue(filteredNumberCounts: State<Map<String, Int>>): Map<String, Int> = filteredNumberCounts.value

internal fun dashboardCategoryFilterValue(dashboardCategoryFilter: State<CallFilterCategory>): CallFilterCategory = dashboardCategoryFilter.value

internal fun dashboardTabFilterValue(dashboardTabFilter: State<String?>): String? = dashboardTabFilter.value

private fun selectedNumberFilterValue(selectedNumberFilter: State<String?>): String? = selectedNumberFilter.value

private fun selectedCallValue(selectedCall: State<CallRecordEntity?>): CallRecordEntity? = selectedCall.value

internal fun searchQueryValue(searchQuery: State<String?>): String? = searchQuery.value

private fun recordingMatchStatusValue(recordingMatchStatus: State<RecordingMatchStatus?>): RecordingMatchStatus? = recordingMatchStatus.value

internal fun isSyncingValue(isSyncing: State<Boolean>): Boolean = isSyncing.value

private fun syncProgressTextValue(syncProgressText: State<String?>): String? = syncProgressText.value

internal fun analyzingCallIdValue(analyzingCallId: State<Long?>): Long? = analyzingCallId.value

private fun isVoiceRecordingValue(isVoiceRecording: State<Boolean>): Boolean = isVoiceRecording.value

private fun isPlayingAudioValue(isPlayingAudio: State<Boolean>): Boolean = isPlayingAudio.value

private fun statusMessageValue(statusMessage: State<String?>): String? = statusMessage.value

private fun currentWebViewUrlValue(currentWebViewUrl: State<String?>): String? = currentWebViewUrl.value

private fun showSyncMenuValue(showSyncMenu: MutableState<Boolean>): Boolean = showSyncMenu.value

internal fun setShowSyncMenu(showSyncMenu: MutableState<Boolean>, value: Boolean) { showSyncMenu.value = value }

internal fun onBackClick(viewModel: CallViewModel) = viewModel.goBack()

/** Re-checks permission readiness every time the observed lifecycle resumes,
 *  and stops observing when the effect is disposed. */
internal fun DisposableEffectScope.observePermissions(
    gateLifecycle: LifecycleOwner, context: Context, permsReady: MutableState<Boolean>
): DisposableEffectResult {
    // Only ON_RESUME triggers a re-check, so readiness is refreshed whenever the user returns, for
    // example from system settings where permissions may have changed.
    val observer = LifecycleEventObserver { owner, event ->
        onPermissionsLifecycleEvent(context, permsReady, owner, event)
    }
    // An observer added to a lifecycle that is already resumed is brought up to date and receives
    // ON_RESUME at once, so the first check runs right away.
    gateLifecycle.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a disposed screen from receiving events and updating
    // state it no longer owns.
    return onDispose { gateLifecycle.lifecycle.removeObserver(observer) }
}

fun onPermissionsLifecycleEvent(
    context: Context,
    permsReady: MutableState<Boolean>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    if (event == Lifecycle.Event.ON_RESUME) permsReady.value = permissionsReady(context)
}

/** True once no runtime permission is missing and the background setup is in place. */
internal fun permissionsReady(context: Context): Boolean =
        missingRuntimePermissions(context).isEmpty() &&
        BackgroundSetup.isOk(context)

private fun permsReadyValue(permsReady: MutableState<Boolean>): Boolean = permsReady.value

private fun setPermsReady(permsReady: MutableState<Boolean>, value: Boolean) { permsReady.value = value }

fun onRecordingFolderPicked(context: Context, viewModel: CallViewModel, uri: Uri?) {
    if (uri != null) {
                    // Read and write access is persisted so the chosen folder can still be opened
                    // after a restart without asking again. Any failure here, including a null
                    // tree document id hitting the !!, still saves the folder under the generic
                    // name.
                    val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    try {
                        context.contentResolver.takePersistableUriPermission(uri, takeFlags)
                        val docId = DocumentsContract.getTreeDocumentId(uri)
                        // The name is the part after the last colon, so a tree id of
                        // "primary:Music/Calls" yields "Music/Calls". An id with no colon is used
                        // whole, and one ending in a colon, such as "primary:", gives a blank name
                        // that falls back to "Selected Folder".
                        val folderName = docId!!.substringAfterLast(":")
                        viewModel.setRecordingFolder(uri, if (folderName.isBlank()) "Selected Folder" else folderName)
                    } catch (e: Exception) {
                        // Failsafe extraction
                        viewModel.setRecordingFolder(uri, "Selected Folder")
                    }
                }
}

private fun authWebUrlValue(authWebUrl: MutableState<String?>): String? = authWebUrl.value

private fun setAuthWebUrl(authWebUrl: MutableState<String?>, value: String?) { authWebUrl.value = value }

/**
 * Null is the closed state checked by onAuthWebUrlChanged and the sign-up and forgot-password
 * handlers.
 */
private fun clearAuthWebUrl(authWebUrl: MutableState<String?>) = setAuthWebUrl(authWebUrl, null)

/** Closes the in-app page once it navigates back to the site's start page. */
internal fun onAuthWebUrlChanged(viewModel: CallViewModel, authWebUrl: MutableState<String?>, url: String) {
    // A URL with no path, or one that cannot be parsed into a path, is treated as the start page
    // and closes the in-app page.
    val path = Uri.parse(url).path.orEmpty()
                    if (path.endsWith("index.php") || path == "/" || path.isEmpty()) {
                        setAuthWebUrl(authWebUrl, null)
                        viewModel.showSignInNotice("All set. Sign in below with your email and password.")
                    }
}

internal fun downloadUpdate(viewModel: CallViewModel, update: AppUpdate.Result.Available) =
        viewModel.downloadUpdate(update.apkUrl)

internal fun onSignIn(viewModel: CallViewModel, server: String, email: String, password: String, remember: Boolean) =
        viewModel.signInToWeb(server, email, password, remember)

internal fun onRegister(viewModel: CallViewModel, server: String, name: String, company: String, mobile: String, email: String, password: String) =
        viewModel.registerUser(server, name, company, mobile, email, password)

internal fun onSendOtp(viewModel: CallViewModel, server: String, email: String, callback: (String?) -> Unit) =
        viewModel.sendOtp(server, email, callback)

internal fun onResetPassword(viewModel: CallViewModel, server: String, email: String, otp: String, newPass: String, callback: (Boolean) -> Unit) =
        viewModel.resetPassword(server, email, otp, newPass, callback)

internal fun onTestConnection(viewModel: CallViewModel, server: String) =
        viewModel.testWebConnection(server)

internal fun onClearMessages(viewModel: CallViewModel) =
        viewModel.clearWebMessages()

/**
 * A non-null URL is what onAuthWebUrlChanged later resets to null when the page returns to the
 * start page.
 */
internal fun onSignUpClick(viewModel: CallViewModel, authWebUrl: MutableState<String?>) =
        setAuthWebUrl(authWebUrl, viewModel.webPageUrl("signup.php"))

internal fun onForgotClick(viewModel: CallViewModel, authWebUrl: MutableState<String?>) =
        setAuthWebUrl(authWebUrl, viewModel.webPageUrl("forgot.php"))

/** Permission setup is done: re-checks readiness, then moves into the app. */
fun onPermissionsDone(viewModel: CallViewModel, context: Context, permsReady: MutableState<Boolean>) {
    // Readiness is recomputed before navigating so the gate reflects the current grants.
    // Onboarding is marked complete even when the result is false.
    setPermsReady(permsReady, permissionsReady(context))
    viewModel.completePermissionsOnboarding()
    viewModel.navigateTo(0)
}

private fun verifyInfoValue(verifyInfo: State<WebApi.VerifyInfo?>): WebApi.VerifyInfo? = verifyInfo.value

private fun verifyStateValue(verifyState: State<VerifyState?>): VerifyState? = verifyState.value

private fun verifyLaterValue(verifyLater: State<Boolean>): Boolean = verifyLater.value

private fun verifyOpenValue(verifyOpen: State<Boolean>): Boolean = verifyOpen.value

internal fun onCallPermissionResult(viewModel: CallViewModel, granted: Map<String, Boolean>) {
    // Only CALL_PHONE decides the outcome. The ANSWER_PHONE_CALLS result is not checked, and a
    // missing entry counts as denied.
    if (granted[Manifest.permission.CALL_PHONE] == true) viewModel.startMissedCallVerification()
            else viewModel.showMessage("Allow CallAssist to make phone calls to verify your number")
}

internal fun onVerifyLater(viewModel: CallViewModel) = viewModel.verifyLater()

/**
 * Both permissions are requested in one launch, and the combined result map arrives at
 * onCallPermissionResult.
 */
internal fun requestCallPermissions(callPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) = callPermissionLauncher.launch(
                arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS))

internal fun onFinishVerification(viewModel: CallViewModel) = viewModel.finishVerification()

internal fun onLaterClick(viewModel: CallViewModel) = viewModel.verifyLater()

internal fun onDismissTip(viewModel: CallViewModel) = viewModel.dismissTip()

internal fun onCloseWebView(viewModel: CallViewModel) = viewModel.closeWebView()

private fun analysisProgressValue(analysisProgress: State<Map<Long, CallViewModel.AnalysisProgress>>): Map<Long, CallViewModel.AnalysisProgress> = analysisProgress.value

private fun tabCallCountsValue(tabCallCounts: State<Map<String, Int>>): Map<String, Int> = tabCallCounts.value

private fun selectedCallCountValue(selectedCallCount: State<Int?>): Int? = selectedCallCount.value

internal fun onCloseCallDetail(viewModel: CallViewModel) = viewModel.closeCallDetail()

internal fun onAnalyzeCall(viewModel: CallViewModel, it: CallRecordEntity) = viewModel.analyzeCall(it)
