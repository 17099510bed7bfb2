/*
 * Builds the app's whole Compose UI. One root composable collects the view model's state flows
 * with lifecycle awareness and picks a single screen through a chain of early returns: the sign-up
 * or forgot-password web page, sign-in, permissions, the mobile verification gate, the in-app web
 * view, call detail, the filtered call lists, and finally the tabbed shell with its top bar,
 * bottom navigation and animated content. Navigation happens only through the view model's screen
 * index (navigateTo, goBack, close calls), and the composable re-renders from it. A few local
 * MutableState holders (sync menu, permission readiness, auth page URL) are created with remember
 * and handed to small top-level helpers that read or set them. Most other top-level functions
 * forward a UI event to one view-model method, which keeps the lambdas passed to screens short.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.appinfo.AppDistribution
import com.example.data.sync.CallLogObserver
import com.example.data.sync.KeepAliveService
import com.example.ui.CallViewModel
import com.example.ui.components.CallAssistWebViewScreen
import com.example.ui.components.AutoRecordingTipDialog
import com.example.ui.components.DashboardScreen
import com.example.ui.components.FollowUpsTab
import com.example.ui.components.LeadDetailScreen
import com.example.ui.components.PermissionsScreen
import com.example.ui.components.SettingsScreen
import com.example.ui.components.UpdateRequiredDialog
import com.example.ui.components.VerifyMobileScreen
import com.example.ui.components.VerifyState
import com.example.ui.components.WebSignInScreen
import com.example.ui.theme.MyApplicationTheme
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
import com.example.ui.components.missingRuntimePermissions
import androidx.compose.foundation.layout.PaddingValues
import com.example.data.model.LeadTemperature
import com.example.ui.components.FilteredCallsView
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import com.example.data.model.SyncScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import com.example.data.model.CallMeasure
import androidx.compose.material3.DropdownMenuItem

// Root composable: collects view-model state and chooses the screen to show.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallAssistApp(
    viewModel: CallViewModel = viewModel()
) {
    // The context is used for the permission checks, registering the call-log observer, starting
    // the keep-alive service, the update version label and persisting the picked folder's access.
    val context = LocalContext.current

    // isLoggedIn decides the first branch: the signed-out branches below return early, so
    // everything after them runs only for a signed-in user.
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    // webAccount supplies the server base URL to the sign-in screen and the account details to
    // Settings.
    val webAccount by viewModel.webAccount.collectAsStateWithLifecycle()
    val isWebBusy by viewModel.isWebBusy.collectAsStateWithLifecycle()
    val webError by viewModel.webError.collectAsStateWithLifecycle()
    val webTestResult by viewModel.webTestResult.collectAsStateWithLifecycle()
    val pendingWebSyncCount by viewModel.pendingWebSyncCount.collectAsStateWithLifecycle()
    val uploadOnMobileData by viewModel.uploadOnMobileData.collectAsStateWithLifecycle()
    // Until this flag is set by onPermissionsDone, the permissions screen is shown even when every
    // permission is already granted.
    val hasSeenPermissionsScreen by viewModel.hasSeenPermissionsScreen.collectAsStateWithLifecycle()
    // currentScreen is an index compared against the CallViewModel.SCREEN_* constants; it selects
    // the full-screen branches below and the tab shown in the shell.
    val currentScreen by viewModel.currentScreen.collectAsStateWithLifecycle()
    val userProfile by viewModel.userProfile.collectAsStateWithLifecycle()
    val dashboardStats by viewModel.dashboardStats.collectAsStateWithLifecycle()
    val selectedDateRange by viewModel.selectedDateRange.collectAsStateWithLifecycle()
    // uniqueOnly is kept as a State object rather than delegated with by, because it is handed
    // unchanged to callAssistMainContent, which reads its value there.
    val uniqueOnly = viewModel.uniqueOnly.collectAsStateWithLifecycle()
    val isCheckingUpdate by viewModel.isCheckingUpdate.collectAsStateWithLifecycle()
    val updateCheckNote by viewModel.updateCheckNote.collectAsStateWithLifecycle()
    // A non-null updateAvailable becomes either the blocking dialog, when the update is required,
    // or the banner at the top of the shell.
    val updateAvailable by viewModel.updateAvailable.collectAsStateWithLifecycle()

    // These States are also passed whole into callAssistMainContent, so only that composable reads
    // their current values.
    val filteredDashboardCalls = viewModel.filteredDashboardCalls.collectAsStateWithLifecycle()
    val filteredNumberCounts = viewModel.filteredNumberCounts.collectAsStateWithLifecycle()
    val dashboardCategoryFilter = viewModel.dashboardCategoryFilter.collectAsStateWithLifecycle()
    val dashboardTabFilter = viewModel.dashboardTabFilter.collectAsStateWithLifecycle()
    val selectedNumberFilter = viewModel.selectedNumberFilter.collectAsStateWithLifecycle()
    // selectedCall keys the call-count producer below and, together with the detail screen index,
    // opens the lead detail page.
    val selectedCall by viewModel.selectedCall.collectAsStateWithLifecycle()
    // searchQuery also stays a State and goes unchanged to callAssistMainContent.
    val searchQuery = viewModel.searchQuery.collectAsStateWithLifecycle()
    val recordingMatchStatus by viewModel.recordingMatchStatus.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val syncProgressText by viewModel.syncProgressText.collectAsStateWithLifecycle()
    // The id of the call under analysis, compared with the selected call's id to show the detail
    // page as busy.
    val analyzingCallId by viewModel.isAnalyzingCallId.collectAsStateWithLifecycle()
    val isVoiceRecording by viewModel.isVoiceRecording.collectAsStateWithLifecycle()
    val isPlayingAudio by viewModel.isPlayingAudio.collectAsStateWithLifecycle()

    // Any non-blank value here is shown once as a snackbar by the effect below and then cleared in
    // the view model.
    val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
    // The URL the full-screen web view shows when the screen index is the web view.
    val currentWebViewUrl by viewModel.currentWebViewUrl.collectAsStateWithLifecycle()

    // A single host is shared by the scaffolds, so a message shows on whichever one is composed.
    val snackbarHostState = remember { SnackbarHostState() }
    // Sync dropdown visibility: the sync button sets it to true, and both menu items and a dismiss
    // tap set it back to false.
    val showSyncMenu = remember { mutableStateOf(false) }

    // Signed in and away from the home screen: back is handed to the ViewModel.
    BackHandler(enabled = isLoggedIn && currentScreen != CallViewModel.SCREEN_HOME) {
        // The view model decides the previous screen. On the home screen this handler is disabled,
        // so the default system back behaviour applies.
        onBackClick(viewModel)
    }

    // Show status message (toasts)
    LaunchedEffect(statusMessage) {
        // Copied into a local because a delegated property can't be smart cast after the null
        // check.
        val msg = statusMessage
        if (!msg.isNullOrBlank()) {
            // showSnackbar suspends until the snackbar leaves, so the view model is cleared only
            // after display. A new statusMessage value cancels this coroutine and starts a fresh
            // one with the new text.
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            viewModel.clearStatusMessage()
        }
    }

    // Whether the required permissions are granted.
    val permsReadyState = remember { mutableStateOf(permissionsReady(context)) }
    // Read through the delegate for the branch conditions below. The MutableState itself goes to
    // the lifecycle observer and onPermissionsDone, which overwrite it.
    val permsReady by permsReadyState

    // Re-check permissions when the app returns to the foreground (e.g., from system Settings)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed in onDispose
    // before one is added to the new owner.
    DisposableEffect(lifecycleOwner) { observePermissions(lifecycleOwner, context, permsReadyState) }

    // Launch the foreground listener service after user completes the permissions screen.
    LaunchedEffect(hasSeenPermissionsScreen, isLoggedIn, permsReady) {
        // Runs again whenever any of the three keys changes. Registration and the update check
        // need a finished permissions screen and a signed-in user, and the keep-alive service also
        // needs every permission ready.
        if (hasSeenPermissionsScreen && isLoggedIn == true) {
            // The call-log observer is registered even when permissions are not all ready; only
            // the service start below waits for them.
            CallLogObserver.register(context)
            // Because permsReady is a key, granting the last permission in system Settings and
            // returning re-runs this effect and starts the service.
            if (permsReady) KeepAliveService.start(context)
            // Check for updates in the background.
            viewModel.checkForUpdate(quiet = true)
        }
    }

    // SAF folder picker to grant read access to the on-phone recording folder.
    val folderPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        onRecordingFolderPicked(context, viewModel, uri)
    }

    // Web sign-in page opened from the sign-in screen; shown full-screen until it is closed.
    val authWebUrlState = remember { mutableStateOf<String?>(null) }
    // A null value means no auth page is open; onSignUpClick or onForgotClick set a URL, and the
    // back button or onAuthWebUrlChanged set it back to null.
    var authWebUrl by authWebUrlState

    // Checked before the update dialog, so while the sign-up or reset page is open nothing else is
    // composed, not even a required-update dialog.
    if (isLoggedIn == false && authWebUrl != null) {
        CallAssistWebViewScreen(
            url = authWebUrl!!,
            onBack = { authWebUrl = null },
            onUrlChanged = { onAuthWebUrlChanged(viewModel, authWebUrlState, it) },
        )
        // Returning here ends this composition pass, so none of the branches below are composed
        // for the auth page.
        return
    }

    // A required update shows a blocking dialog over every screen.
    val requiredUpdate = updateAvailable?.takeIf { it.required }
    // The dialog is composed without returning, so the screen chosen below is still composed
    // underneath it.
    if (requiredUpdate != null) {
        // The version label is computed once and kept across recompositions.
        val currentVersionLabel = remember { AppDistribution.versionLabel(context) }
        UpdateRequiredDialog(
            info = requiredUpdate,
            currentVersionLabel = currentVersionLabel,
            onDownload = { downloadUpdate(viewModel, requiredUpdate) },
        )
    }

    // Not signed in: show the sign-in screen.
    if (isLoggedIn == false) {
        // The remembered email and password are read once through remember, so recompositions
        // don't query the view model again.
        WebSignInScreen(
            baseUrl = webAccount.baseUrl,
            busy = isWebBusy, error = webError, testResult = webTestResult,
            onConnect = { server, email, pass, remember -> onSignIn(viewModel, server, email, pass, remember) },
            rememberedEmail = remember { viewModel.savedLoginEmail() },
            rememberedPassword = remember { viewModel.savedLoginPassword() },
            onTest = { server -> onTestConnection(viewModel, server) },
            onRegister = { server, name, company, mobile, email, pass -> onRegister(viewModel, server, name, company, mobile, email, pass) },
            onSendOtp = { server, email, done -> onSendOtp(viewModel, server, email, done) },
            onResetPassword = { server, email, otp, newPass, done -> onResetPassword(viewModel, server, email, otp, newPass, done) },
            onClearMessages = { onClearMessages(viewModel) },
            onOpenSignUp = { onSignUpClick(viewModel, authWebUrlState) },
            onOpenForgot = { onForgotClick(viewModel, authWebUrlState) },
        )
        // Signed-out users see only this screen, with the required-update dialog above it when one
        // applies.
        return
    }

    // Signed in: the permissions screen until permissions are granted, then the verification
    // gate or the dashboard.
    if (!hasSeenPermissionsScreen || currentScreen == CallViewModel.SCREEN_PERMISSIONS || !permsReady) {
        // Shown on first run, when Settings navigated to the permissions index, or when readiness
        // was lost, for example a permission revoked and re-checked on resume. isFirstTime is
        // false only when opened from Settings with everything ready. Example: seen=true,
        // screen=permissions, ready=true gives isFirstTime false.
        PermissionsScreen(
            onContinue = { onPermissionsDone(viewModel, context, permsReadyState) },
            isFirstTime = !hasSeenPermissionsScreen || !permsReady,
        )
        // Nothing past this point composes until permissions are complete and acknowledged.
        return
    }

    // --- MOBILE-NUMBER VERIFICATION GATE ----------------------------------------
    // Sits between "logged in" and the dashboard. When it applies, the dashboard is NOT
    // composed behind it.
    val verifyInfo by viewModel.verifyInfo.collectAsStateWithLifecycle()
    // The verification state values are collected only once the permission checks have passed.
    val verifyState by viewModel.verifyState.collectAsStateWithLifecycle()
    val verifyLater by viewModel.verifyLater.collectAsStateWithLifecycle()
    val verifyOpen by viewModel.verifyOpen.collectAsStateWithLifecycle()

    // Refresh the verification status once signed in.
    LaunchedEffect(isLoggedIn) {
        // By this point a signed-in user is guaranteed, so the refresh runs when this part first
        // composes and again whenever the key changes.
        if (isLoggedIn == true) viewModel.refreshVerifyInfo()
    }

    // Runtime request for the call permissions used by the verification screen.
    val callPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        onCallPermissionResult(viewModel, grants)
    }

    // Decide whether the gate covers the dashboard this composition.
    val info = verifyInfo
    // `&&` binds tighter than `||`, so the first arm is not verified and (required and not
    // deferred, or opened explicitly). The second arm keeps the gate up after success until
    // Continue. Example: verified=false, required=true, verifyLater=false shows the gate; after
    // Later, verifyLater=true hides it unless verifyOpen is set.
    val showGate = (info != null && !info.verified && (info.required && !verifyLater || verifyOpen)) ||
        (verifyState is VerifyState.Verified && (info?.required == true || verifyOpen))

    if (showGate) {
        // Composed after the outer BackHandler, so this one takes priority while the gate shows,
        // and back acts like the Later button.
        BackHandler { onLaterClick(viewModel) }
        // An empty number is passed when the verification info has not loaded yet.
        VerifyMobileScreen(
            mobile = info?.mobile ?: "",
            state = verifyState,
            onVerify = { requestCallPermissions(callPermissionLauncher) },
            onLater = { onVerifyLater(viewModel) },
            onContinue = { onFinishVerification(viewModel) }
        )
        // While the gate shows, the dashboard and the other screens below are never composed.
        return
    }

    // Show the auto-recording tip until it is dismissed.
    if (hasSeenPermissionsScreen && !userProfile.isTipDismissed) {
        // At this point hasSeenPermissionsScreen is already true because of the return above, so
        // the dismissal flag alone decides. The dialog composes over whichever screen follows.
        AutoRecordingTipDialog(onDismiss = { onDismissTip(viewModel) })
    }

    // Hosted in-app full-screen web UI.
    if (currentScreen == CallViewModel.SCREEN_WEBVIEW) {
        // Saved credentials are read once; null credentials become empty prefill strings.
        val loginCreds = remember { viewModel.savedWebLogin() }
        CallAssistWebViewScreen(
            url = currentWebViewUrl,
            onBack = { onCloseWebView(viewModel) },
            prefillEmail = loginCreds?.email ?: "",
            prefillPassword = loginCreds?.password ?: "",
        )
        // The web view replaces the whole UI, including the tip dialog composed just above, until
        // it is closed.
        return
    }

    // Per-call analysis status and per-tab call counts.
    val analysisProgress by viewModel.analysisProgress.collectAsStateWithLifecycle()
    // Used for the detail page's busy state and progress messages, and for the dashboard tab
    // badges.
    val tabCallCounts by viewModel.tabCallCounts.collectAsStateWithLifecycle()
    // The calls listed in the Follow-ups tab.
    val followUpCalls by viewModel.followUpCalls.collectAsStateWithLifecycle()

    // Call count for the selected number, shown on the detail screen.
    val selectedCallCount by produceState<Int?>(null, selectedCall?.phoneNumber) {
        // The producer restarts whenever the phone number changes, cancelling the previous query.
        // The value is null while counting or when no call is selected.
        val number = selectedCall?.phoneNumber
        value = number?.let { viewModel.countCallsForNumber(it) }
    }

    // Call detail screen, full page.
    if (currentScreen == CallViewModel.SCREEN_DETAIL && selectedCall != null) {
        // A delegated property can't be smart cast, so the non-null value is copied into a local
        // after the check in the condition above.
        val safeSelectedCall = selectedCall!!
        // The lead page's actions report through the shared snackbar host, as the list's do.
        Scaffold(
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
        ) { innerPadding ->
            Box(modifier = Modifier.padding(innerPadding)) {
                // The page counts as analyzing either when it is the single call under analysis or
                // when its progress entry reports working. Progress texts are null when the map
                // has no entry for this call id.
                LeadDetailScreen(
                    call = safeSelectedCall,
                    onBack = { onCloseCallDetail(viewModel) },
                    isAnalyzing = analyzingCallId == safeSelectedCall.id || analysisProgress[safeSelectedCall.id]?.working == true,
                    onAnalyze = { onAnalyzeCall(viewModel, it) },
                    onUpdateTemperature = { id, temp -> onLeadTemperatureSet(viewModel, id, temp) },
                    isVoiceRecording = isVoiceRecording,
                    isPlayingAudio = isPlayingAudio,
                    onVoicePlay = { onPlayRecordingToggled(viewModel, it) },
                    webUrl = viewModel.webUrlForCall(safeSelectedCall),
                    onOpenWeb = { onOpenWebView(viewModel, it) },
                    customTabs = userProfile.customTabs,
                    historyCallCount = selectedCallCount,
                    analysisPhaseMessage = analysisProgress[safeSelectedCall.id]?.status,
                    analyzeProgressMessage = analysisProgress[safeSelectedCall.id]?.message,
                    onToggleActionItem = { id, item -> onActionItemToggled(viewModel, id, item) },
                    onUpdateWhatsappReply = { id, reply -> onWhatsappReplyChanged(viewModel, id, reply) },
                    onStartVoiceSummary = { onVoiceSummaryRecordingStarted(viewModel, it) },
                    onStopVoiceSummary = { onVoiceSummaryRecordingStopped(viewModel, it) },
                    onSetPersonal = { id, personal -> onPersonalMarked(viewModel, id, personal) },
                    onSaveToContacts = { onSaveCallerToContacts(viewModel, it) },
                    onSetCustomTab = { id, tab -> onCustomTabSet(viewModel, id, tab) },
                    onCreateTab = { id, name -> onCreateTabAndApply(viewModel, id, name) },
                )
            }
        }
    } else if (currentScreen == CallViewModel.SCREEN_FILTERED) {
        // Full-screen dashboard call lists with their tab, category and search filters.
        Scaffold(
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
        ) { innerPadding ->
            callAssistMainContent(
                viewModel,
                filteredDashboardCalls,
                dashboardCategoryFilter,
                searchQuery,
                viewModel.userProfile.collectAsStateWithLifecycle(),
                dashboardTabFilter,
                uniqueOnly,
                viewModel.isAnalyzingCallId.collectAsStateWithLifecycle(),
                filteredNumberCounts,
                innerPadding,
                selectedNumberFilter
            )
        }
        return
    } else {
        // Main app shell
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Any index other than the dashboard or follow-ups, such as the
                            // settings index, shows "Settings" as the title.
                            val titleText = when (currentScreen) {
                                CallViewModel.SCREEN_DASHBOARD -> "Leads Feed"
                                CallViewModel.SCREEN_FOLLOW_UPS -> "Follow-ups"
                                else -> "Settings"
                            }
                            // The title is bold text in a row, vertically centred.
                            Text(
                                text = titleText,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    actions = {
                        // The web app's home page, in the app.
                        IconButton(onClick = { openWebViewClicked(viewModel) }, modifier = Modifier.testTag("top_web_button")) {
                            // Opens the web app's home URL in the in-app web view, the same action
                            // as Settings' open-web button.
                            Icon(Icons.Default.Public, contentDescription = "Web dashboard")
                        }
                        // Sync menu action (dropdown) on Dashboard and Settings screens
                        if (currentScreen == CallViewModel.SCREEN_DASHBOARD || currentScreen == CallViewModel.SCREEN_SETTINGS) {
                            // While a sync runs the button cancels it instead of opening the menu.
                            Box {
                                // The outer isSyncing value decides between cancel and open; the
                                // menu never opens while a sync runs.
                                IconButton(onClick = { if (isSyncing) viewModel.cancelSync() else showSyncMenu.value = true }) {
                                    // The icon gets its own freshly collected State of the same
                                    // flow, so it switches between the spinner and the refresh
                                    // icon on its own.
                                    syncIcon(viewModel.isSyncing.collectAsStateWithLifecycle())
                                }
                                // Expansion comes only from showSyncMenu; tapping outside the menu
                                // runs hideSyncMenu.
                                DropdownMenu(
                                    expanded = showSyncMenu.value,
                                    onDismissRequest = { hideSyncMenu(showSyncMenu) }
                                ) {
                                    // Each item closes the menu before starting its sync.
                                    syncMenuItems(viewModel, showSyncMenu)
                                }
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.primary
                    )
                )
            },
            bottomBar = {
                // Clean Bottom navigation
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp
                ) {
                    // Each item navigates by setting the view model's screen index; the item whose
                    // index matches currentScreen is drawn as selected.
                    NavigationBarItem(
                        icon = { Icon(Icons.Default.PhoneCallback, contentDescription = "Leads") },
                        label = { Text("Leads", fontSize = 11.sp) },
                        selected = currentScreen == CallViewModel.SCREEN_DASHBOARD,
                        onClick = { viewModel.navigateTo(CallViewModel.SCREEN_DASHBOARD) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        )
                    )
                    NavigationBarItem(
                        icon = { Icon(Icons.Default.EventAvailable, contentDescription = "Follow-ups") },
                        label = { Text("Follow-ups", fontSize = 11.sp) },
                        selected = currentScreen == CallViewModel.SCREEN_FOLLOW_UPS,
                        onClick = { viewModel.navigateTo(CallViewModel.SCREEN_FOLLOW_UPS) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        )
                    )
                    // The Dashboard item targets the filtered screen index, which is drawn by the
                    // full-screen branch above, so choosing it replaces this shell entirely.
                    NavigationBarItem(
                        icon = { Icon(Icons.Default.BarChart, contentDescription = "Dashboard") },
                        label = { Text("Dashboard", fontSize = 11.sp) },
                        selected = currentScreen == CallViewModel.SCREEN_FILTERED,
                        onClick = { viewModel.navigateTo(CallViewModel.SCREEN_FILTERED) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        )
                    )
                    NavigationBarItem(
                        icon = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
                        label = { Text("Settings", fontSize = 11.sp) },
                        selected = currentScreen == CallViewModel.SCREEN_SETTINGS,
                        onClick = { viewModel.navigateTo(CallViewModel.SCREEN_SETTINGS) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        )
                    )
                }
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
        ) { paddingValues ->
            Column(modifier = Modifier.padding(paddingValues)) {
                // Non-blocking update banner; a required update has the blocking dialog instead.
                if (updateAvailable != null && requiredUpdate == null) {
                    // Only an optional update reaches here. The banner gets its own State of the
                    // same flow and force-unwraps it, which this null check allows.
                    updateBannerContent(viewModel, viewModel.updateAvailable.collectAsStateWithLifecycle())
                }
                // Transitions between modules
                AnimatedContent(
                    targetState = currentScreen,
                    transitionSpec = {
                        fadeIn(animationSpec = tween(300)) + slideIntoContainer(SlideDirection.Left) togetherWith
                                fadeOut(animationSpec = tween(250)) + slideOutOfContainer(SlideDirection.Left)
                    },
                    label = "screen_tab_transition",
                    modifier = Modifier.weight(1f)
                ) { index ->
                    when (index) {
                        // Only indexes 0, 3 and 4 draw content inside the shell; any other index
                        // leaves the content area empty.
                        CallViewModel.SCREEN_DASHBOARD -> DashboardScreen(
                            stats = dashboardStats,
                            selectedDateRange = selectedDateRange,
                            tabCallCounts = tabCallCounts,
                            customTabs = userProfile.customTabs,
                            onSelectDateRange = { onDateFilterRangeSelected(viewModel, it) },
                            onOpenCategory = { onCategoryOpened(viewModel, it) },
                            onOpenCategoryUnique = { onCategoryOpenedUnique(viewModel, it) },
                            onOpenMeasure = { category, measure, unique -> onMeasureOpened(viewModel, category, measure, unique) },
                            onOpenTab = { tab -> onTabOpened(viewModel, tab) },
                            onAddTab = { onCustomTabAdded(viewModel, it) },
                            onRemoveTab = { onCustomTabRemoved(viewModel, it) }
                        )
                        // Tapping a follow-up selects the call in the view model; the lead detail
                        // branch above takes over once the screen index and selected call allow
                        // it.
                        CallViewModel.SCREEN_FOLLOW_UPS -> FollowUpsTab(
                            calls = followUpCalls,
                            onCallClick = { viewModel.selectCall(it) },
                            onToggleActionItem = { callId, item -> onActionItemToggled(viewModel, callId, item) }
                        )
                        // The Settings screen receives its data plus one forwarding callback per
                        // action.
                        CallViewModel.SCREEN_SETTINGS -> { // Settings
                            // The folder picker result arrives in onRecordingFolderPicked through
                            // the launcher registered above, not through a Settings callback.
                            SettingsScreen(
                                profile = userProfile,
                                recordingMatchStatus = recordingMatchStatus,
                                syncProgressText = syncProgressText,
                                onOpenFolderPicker = { launchFolderPicker(folderPickerLauncher) },
                                onTestFindLastRecording = { testFindLastRecordingClicked(viewModel, it) },
                                onSetPhoneBrand = { phoneBrandChanged(viewModel, it) },
                                onSaveProfile = { onProfileSaved(viewModel, it) },
                                onUpdateProfileField = { p, name, mobile, email -> profileSaved(viewModel, p, name, mobile, email) },
                                verifyInfo = verifyInfo,
                                onStartVerification = { mobileVerificationClicked(viewModel) },
                                onSendEmailVerification = { emailVerificationSent(viewModel, it) },
                                onRefreshVerifyInfo = { verifyInfoRefreshClicked(viewModel) },
                                onCheckUpdate = { checkForUpdate(viewModel) },
                                isCheckingUpdate = isCheckingUpdate,
                                updateCheckNote = updateCheckNote,
                                updateAvailable = updateAvailable,
                                onDownloadUpdate = { downloadUpdateFromUrl(viewModel, it) },
                                onDismissUpdate = { dismissUpdate(viewModel) },
                                webAccount = webAccount,
                                webBusy = isWebBusy,
                                webTestResult = webTestResult,
                                pendingWebSyncCount = pendingWebSyncCount,
                                uploadOnMobileData = uploadOnMobileData,
                                onUpdateUploadOnMobileData = { uploadOnMobileDataChanged(viewModel, it) },
                                onTestConnection = { testWebConnection(viewModel) },
                                onSyncNow = { pushToWebClicked(viewModel) },
                                onOpenWeb = { openWebViewClicked(viewModel) },
                                onDismissPasswordNotice = { dismissPasswordNoticeClicked(viewModel) },
                                onShareYesterdaySummary = { shareYesterdaySummary(viewModel) },
                                onShareApk = { shareApk(viewModel) },
                                onEmailApk = { emailApk(viewModel) },
                                onShareDownloadLink = { shareDownloadLink(viewModel) },
                                onOpenPermissions = { navigateToPermissions(viewModel) },
                                onLogout = { logout(viewModel) }
                            )
                        }
                    }
                }
            }
        }
    }
}

// The launcher activity: the app's whole UI is CallAssistApp.
class MainActivity : ComponentActivity() {
    /**
     * Only the UI is set up here; services and observers are started later from CallAssistApp's
     * effects, once the user is signed in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is CallAssistApp inside the app theme, with its view model obtained from
        // viewModel().
        setContent { MyApplicationTheme { CallAssistApp() } }
    }
}

// State readers, setters and event callbacks used by the call assistant screen.

private fun isLoggedInValue(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value

private fun webAccountValue(webAccount: State<WebAccount?>): WebAccount? = webAccount.value

private fun isWebBusyValue(isWebBusy: State<Boolean>): Boolean = isWebBusy.value

private fun webErrorValue(webError: State<String?>): String? = webError.value

private fun webTestResultValue(webTestResult: State<String?>): String? = webTestResult.value

private fun pendingWebSyncCountValue(pendingWebSyncCount: State<Int>): Int = pendingWebSyncCount.value

private fun uploadOnMobileDataValue(uploadOnMobileData: State<Boolean>): Boolean = uploadOnMobileData.value

private fun hasSeenPermissionsScreenValue(hasSeenPermissionsScreen: State<Boolean>): Boolean = hasSeenPermissionsScreen.value

private fun currentScreenValue(currentScreen: State<Int>): Int = currentScreen.value

private fun userProfileValue(userProfile: State<UserProfile>): UserProfile = userProfile.value

private fun dashboardStatsValue(dashboardStats: State<DashboardStats?>): DashboardStats? = dashboardStats.value

private fun selectedDateRangeValue(selectedDateRange: State<DateFilterRange>): DateFilterRange = selectedDateRange.value

private fun uniqueOnlyValue(uniqueOnly: State<Boolean>): Boolean = uniqueOnly.value

private fun isCheckingUpdateValue(isCheckingUpdate: State<Boolean>): Boolean = isCheckingUpdate.value

private fun updateCheckNoteValue(updateCheckNote: State<String?>): String? = updateCheckNote.value

private fun updateAvailableValue(updateAvailable: State<AppUpdate.Result.Available?>): AppUpdate.Result.Available? = updateAvailable.value

private fun filteredDashboardCallsValue(filteredDashboardCalls: State<List<CallRecordEntity>>): List<CallRecordEntity> = filteredDashboardCalls.value

private fun filteredNumberCountsValue(filteredNumberCounts: State<Map<String, Int>>): Map<String, Int> = filteredNumberCounts.value

private fun dashboardCategoryFilterValue(dashboardCategoryFilter: State<CallFilterCategory>): CallFilterCategory = dashboardCategoryFilter.value

private fun dashboardTabFilterValue(dashboardTabFilter: State<String?>): String? = dashboardTabFilter.value

private fun selectedNumberFilterValue(selectedNumberFilter: State<String?>): String? = selectedNumberFilter.value

private fun selectedCallValue(selectedCall: State<CallRecordEntity?>): CallRecordEntity? = selectedCall.value

private fun searchQueryValue(searchQuery: State<String?>): String? = searchQuery.value

private fun recordingMatchStatusValue(recordingMatchStatus: State<RecordingMatchStatus?>): RecordingMatchStatus? = recordingMatchStatus.value

private fun isSyncingValue(isSyncing: State<Boolean>): Boolean = isSyncing.value

private fun syncProgressTextValue(syncProgressText: State<String?>): String? = syncProgressText.value

private fun analyzingCallIdValue(analyzingCallId: State<Long?>): Long? = analyzingCallId.value

private fun isVoiceRecordingValue(isVoiceRecording: State<Boolean>): Boolean = isVoiceRecording.value

private fun isPlayingAudioValue(isPlayingAudio: State<Boolean>): Boolean = isPlayingAudio.value

private fun statusMessageValue(statusMessage: State<String?>): String? = statusMessage.value

private fun currentWebViewUrlValue(currentWebViewUrl: State<String?>): String? = currentWebViewUrl.value

/**
 * Reader and setter for the sync menu flag, used by hideSyncMenu and by the menu items.
 */
private fun showSyncMenuValue(showSyncMenu: MutableState<Boolean>): Boolean = showSyncMenu.value

private fun setShowSyncMenu(showSyncMenu: MutableState<Boolean>, value: Boolean) { showSyncMenu.value = value }

/**
 * The system back press is forwarded here; the view model picks the screen to go back to.
 */
private fun onBackClick(viewModel: CallViewModel) = viewModel.goBack()

/** Re-checks permission readiness every time the observed lifecycle resumes,
 *  and stops observing when the effect is disposed. */
private fun DisposableEffectScope.observePermissions(
    gateLifecycle: LifecycleOwner, context: Context, permsReady: MutableState<Boolean>
): DisposableEffectResult {
    // The observer receives every lifecycle event, and onPermissionsLifecycleEvent acts only on
    // ON_RESUME.
    val observer = LifecycleEventObserver { owner, event ->
        onPermissionsLifecycleEvent(context, permsReady, owner, event)
    }
    // A newly added observer is brought up to the owner's current state, so when it is already
    // resumed, ON_RESUME is delivered at once and readiness is re-checked immediately.
    gateLifecycle.lifecycle.addObserver(observer)
    // Removing the observer when the effect leaves composition, or when its key changes, keeps old
    // observers from writing into a discarded state.
    return onDispose { gateLifecycle.lifecycle.removeObserver(observer) }
}

fun onPermissionsLifecycleEvent(
    context: Context,
    permsReady: MutableState<Boolean>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // Overwrites the flag in both directions: returning from system Settings can grant the last
    // permission or revoke one, and either moves the UI into or out of the permissions screen.
    if (event == Lifecycle.Event.ON_RESUME) permsReady.value = permissionsReady(context)
}

/** True once no runtime permission is missing and the background setup is in place. */
private fun permissionsReady(context: Context): Boolean =
        missingRuntimePermissions(context).isEmpty() &&
        BackgroundSetup.isOk(context)

/**
 * Plain reader and setter for the permission-readiness state.
 */
private fun permsReadyValue(permsReady: MutableState<Boolean>): Boolean = permsReady.value

private fun setPermsReady(permsReady: MutableState<Boolean>, value: Boolean) { permsReady.value = value }

/**
 * A null Uri, as when the user cancels the picker, changes nothing.
 */
fun onRecordingFolderPicked(context: Context, viewModel: CallViewModel, uri: Uri?) {
    if (uri != null) {
                    // Read and write access are requested together for the tree the user picked.
                    val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    try {
                        // Persisting the grant keeps the folder readable after the app restarts,
                        // not just for this session.
                        context.contentResolver.takePersistableUriPermission(uri, takeFlags)
                        // The tree document id of the picked folder, used to derive a display
                        // name.
                        val docId = DocumentsContract.getTreeDocumentId(uri)
                        // Keeps the text after the last colon. For example "vol:Music/Calls" gives
                        // "Music/Calls"; an id with no colon is kept whole.
                        val folderName = docId!!.substringAfterLast(":")
                        // A blank name falls back to "Selected Folder"; either way the view model
                        // stores the Uri.
                        viewModel.setRecordingFolder(uri, if (folderName.isBlank()) "Selected Folder" else folderName)
                    } catch (e: Exception) {
                        // Failsafe extraction
                        viewModel.setRecordingFolder(uri, "Selected Folder")
                    }
                }
}

/**
 * Reader, setter and clearer for the open auth page URL; setting null closes the page.
 */
private fun authWebUrlValue(authWebUrl: MutableState<String?>): String? = authWebUrl.value

private fun setAuthWebUrl(authWebUrl: MutableState<String?>, value: String?) { authWebUrl.value = value }

private fun clearAuthWebUrl(authWebUrl: MutableState<String?>) = setAuthWebUrl(authWebUrl, null)

/** Closes the in-app page once it navigates back to the site's start page. */
private fun onAuthWebUrlChanged(viewModel: CallViewModel, authWebUrl: MutableState<String?>, url: String) {
    // A missing path becomes "", and the empty path also counts as the start page.
    val path = Uri.parse(url).path.orEmpty()
                    if (path.endsWith("index.php") || path == "/" || path.isEmpty()) {
                        setAuthWebUrl(authWebUrl, null)
                        // After closing, a notice tells the user to sign in on the native screen.
                        viewModel.showSignInNotice("All set. Sign in below with your email and password.")
                    }
}

/**
 * Only the APK URL of the required update is handed to the view model.
 */
private fun downloadUpdate(viewModel: CallViewModel, update: AppUpdate.Result.Available) =
        viewModel.downloadUpdate(update.apkUrl)

/**
 * The remember flag is passed through so the view model can decide whether to keep the login for
 * prefilling.
 */
private fun onSignIn(viewModel: CallViewModel, server: String, email: String, password: String, remember: Boolean) =
        viewModel.signInToWeb(server, email, password, remember)

private fun onRegister(viewModel: CallViewModel, server: String, name: String, company: String, mobile: String, email: String, password: String) =
        viewModel.registerUser(server, name, company, mobile, email, password)

/**
 * The callback is passed straight through to the view model, which decides when to call it.
 */
private fun onSendOtp(viewModel: CallViewModel, server: String, email: String, callback: (String?) -> Unit) =
        viewModel.sendOtp(server, email, callback)

private fun onResetPassword(viewModel: CallViewModel, server: String, email: String, otp: String, newPass: String, callback: (Boolean) -> Unit) =
        viewModel.resetPassword(server, email, otp, newPass, callback)

/**
 * Tests the server typed on the sign-in screen, unlike the Settings test, which passes no server.
 */
private fun onTestConnection(viewModel: CallViewModel, server: String) =
        viewModel.testWebConnection(server)

private fun onClearMessages(viewModel: CallViewModel) =
        viewModel.clearWebMessages()

/**
 * Setting this URL makes the first branch of CallAssistApp show the sign-up page full screen while
 * signed out.
 */
private fun onSignUpClick(viewModel: CallViewModel, authWebUrl: MutableState<String?>) =
        setAuthWebUrl(authWebUrl, viewModel.webPageUrl("signup.php"))

/**
 * Same path as sign-up, but for the forgot-password page.
 */
private fun onForgotClick(viewModel: CallViewModel, authWebUrl: MutableState<String?>) =
        setAuthWebUrl(authWebUrl, viewModel.webPageUrl("forgot.php"))

/** Permission setup is done: re-checks readiness, then moves into the app. */
fun onPermissionsDone(viewModel: CallViewModel, context: Context, permsReady: MutableState<Boolean>) {
    // Readiness is re-checked before onboarding completes. If anything is still missing, the
    // permissions screen stays because of !permsReady, even after navigating home.
    setPermsReady(permsReady, permissionsReady(context))
    // Marks the permissions screen as seen, which also lets the service-start effect run.
    viewModel.completePermissionsOnboarding()
    // Moving to the home index replaces the permissions index, which would otherwise keep the
    // permissions screen up.
    viewModel.navigateTo(CallViewModel.SCREEN_HOME)
}

/**
 * Readers for the verification flows collected for the gate.
 */
private fun verifyInfoValue(verifyInfo: State<WebApi.VerifyInfo?>): WebApi.VerifyInfo? = verifyInfo.value

private fun verifyStateValue(verifyState: State<VerifyState?>): VerifyState? = verifyState.value

private fun verifyLaterValue(verifyLater: State<Boolean>): Boolean = verifyLater.value

private fun verifyOpenValue(verifyOpen: State<Boolean>): Boolean = verifyOpen.value

private fun onCallPermissionResult(viewModel: CallViewModel, granted: Map<String, Boolean>) {
    // Only the CALL_PHONE grant decides; the ANSWER_PHONE_CALLS entry in the result map is not
    // checked.
    if (granted[Manifest.permission.CALL_PHONE] == true) viewModel.startMissedCallVerification()
            else viewModel.showMessage("Allow CallAssist to make phone calls to verify your number")
}

/**
 * The Later button on the gate; back inside the gate reaches the same view-model method through
 * onLaterClick.
 */
private fun onVerifyLater(viewModel: CallViewModel) = viewModel.verifyLater()

/**
 * Both call permissions are requested in a single system dialog, and the result goes to
 * onCallPermissionResult.
 */
private fun requestCallPermissions(callPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) = callPermissionLauncher.launch(
                arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS))

/**
 * The Continue button after verification succeeds; this lets the gate's Verified arm drop.
 */
private fun onFinishVerification(viewModel: CallViewModel) = viewModel.finishVerification()

private fun onLaterClick(viewModel: CallViewModel) = viewModel.verifyLater()

/**
 * Dismissing the tip sets the profile flag that hides the dialog.
 */
private fun onDismissTip(viewModel: CallViewModel) = viewModel.dismissTip()

private fun onCloseWebView(viewModel: CallViewModel) = viewModel.closeWebView()

/**
 * Readers for the per-call progress map, the tab counts and the selected number's call count.
 */
private fun analysisProgressValue(analysisProgress: State<Map<Long, CallViewModel.AnalysisProgress>>): Map<Long, CallViewModel.AnalysisProgress> = analysisProgress.value

private fun tabCallCountsValue(tabCallCounts: State<Map<String, Int>>): Map<String, Int> = tabCallCounts.value

private fun selectedCallCountValue(selectedCallCount: State<Int?>): Int? = selectedCallCount.value

/**
 * Leaving the lead detail page; the view model decides the screen that follows.
 */
private fun onCloseCallDetail(viewModel: CallViewModel) = viewModel.closeCallDetail()

private fun onAnalyzeCall(viewModel: CallViewModel, call: CallRecordEntity) = viewModel.analyzeCall(call)

/**
 * These forwarders are shared by the lead detail page, the follow-ups tab and the filtered call
 * list, so each action reaches the same view-model method from every screen.
 */
internal fun onActionItemToggled(viewModel: CallViewModel, callId: Long, itemId: String) {
    viewModel.toggleActionItem(callId, itemId)
}

internal fun onWhatsappReplyChanged(viewModel: CallViewModel, callId: Long, reply: String) {
    viewModel.updateWhatsappReply(callId, reply)
}

internal fun onVoiceSummaryRecordingStarted(viewModel: CallViewModel, callId: Long) {
    viewModel.startVoiceSummaryRecording(callId)
}

internal fun onVoiceSummaryRecordingStopped(viewModel: CallViewModel, callId: Long) {
    viewModel.stopVoiceSummaryRecording(callId)
}

internal fun onPersonalMarked(viewModel: CallViewModel, callId: Long, isPersonal: Boolean) {
    viewModel.markCallAsPersonal(callId, isPersonal)
}

/**
 * The whole call record is passed, not just its id.
 */
internal fun onSaveCallerToContacts(viewModel: CallViewModel, call: CallRecordEntity) {
    viewModel.saveCallerToContacts(call)
}

internal fun onLeadTemperatureSet(viewModel: CallViewModel, callId: Long, temp: LeadTemperature) {
    viewModel.setLeadTemperature(callId, temp)
}

/**
 * The recording is identified by its URI string; the view model decides between starting and
 * stopping playback.
 */
internal fun onPlayRecordingToggled(viewModel: CallViewModel, uriStr: String) {
    viewModel.togglePlayRecording(uriStr)
}

internal fun onOpenWebView(viewModel: CallViewModel, url: String) {
    viewModel.openWebView(url)
}

internal fun onCustomTabSet(viewModel: CallViewModel, callId: Long, tab: String) {
    viewModel.setCustomTab(callId, tab)
}

/**
 * Creates the named tab and applies it to the call in one view-model call.
 */
internal fun onCreateTabAndApply(viewModel: CallViewModel, callId: Long, name: String) {
    viewModel.createTabAndApply(callId, name)
}

@Composable
internal fun SnackbarHostContent(snackbarHostState: SnackbarHostState) {
    // A wrapper around a SnackbarHost for the given host state.
    SnackbarHost(snackbarHostState)
}

@Composable
internal fun callAssistMainContent(
    viewModel: CallViewModel,
    filteredDashboardCalls: State<List<CallRecordEntity>>,
    dashboardCategoryFilter: State<CallFilterCategory>,
    searchQuery: State<String>,
    userProfile: State<UserProfile>,
    dashboardTabFilter: State<String?>,
    uniqueOnly: State<Boolean>,
    analyzingCallId: State<Long?>,
    filteredNumberCounts: State<Map<String, Int>>,
    padding: PaddingValues,
    selectedNumberFilter: State<String?>
) {
    // The scaffold's inner padding is applied around the list.
    Box(modifier = Modifier.padding(padding)) {
        // Arguments are positional, so their order must match FilteredCallsView's parameters.
        // Callbacks are wrapped in remember to keep the same instances across recompositions. The
        // lambda that selects by id reads the list at call time, so it searches the current list
        // and selects null when the id is no longer listed.
        FilteredCallsView(
            dashboardCategoryFilterValue(dashboardCategoryFilter),
            filteredDashboardCallsValue(filteredDashboardCalls),
            searchQueryValue(searchQuery),
            remember(viewModel) { { query: String -> viewModel.setSearchQuery(query) } },
            remember(viewModel) { { viewModel.closeFilteredCalls() } },
            remember(viewModel) { { call: CallRecordEntity -> viewModel.selectCall(call) } },
            remember(viewModel) { { call: CallRecordEntity -> viewModel.analyzeCall(call) } },
            remember(viewModel, filteredDashboardCalls) {
                { callId: Long ->
                    // Selects the listed call with this id, or nothing when it is no longer listed
                    viewModel.selectCall(
                        filteredDashboardCallsValue(filteredDashboardCalls).firstOrNull { it.id == callId }
                    )
                }
            },
            remember(viewModel) {
                { callId: Long, isPersonal: Boolean -> onPersonalMarked(viewModel, callId, isPersonal) }
            },
            remember(viewModel) { { call: CallRecordEntity -> onSaveCallerToContacts(viewModel, call) } },
            remember(viewModel) {
                { callId: Long, temp: LeadTemperature -> onLeadTemperatureSet(viewModel, callId, temp) }
            },
            userProfileValue(userProfile).customTabs,
            remember(viewModel) { { callId: Long, tab: String -> onCustomTabSet(viewModel, callId, tab) } },
            dashboardTabFilterValue(dashboardTabFilter),
            uniqueOnlyValue(uniqueOnly),
            analyzingCallIdValue(analyzingCallId),
            filteredNumberCountsValue(filteredNumberCounts),
            remember(viewModel) { { callId: Long, name: String -> onCreateTabAndApply(viewModel, callId, name) } },
            selectedNumberFilterValue(selectedNumberFilter),
            remember(viewModel) { { category: CallFilterCategory -> viewModel.setDashboardCategoryFilter(category) } },
            remember(viewModel) { { phoneNumber: String? -> viewModel.setNumberFilter(phoneNumber) } }
        )
    }
}

@Composable
fun syncIcon(isSyncing: State<Boolean>) {
        // While a sync is running, show the progress spinner with a close icon over it.
        if (isSyncingValue(isSyncing)) {
            // While syncing, the spinner and the close icon are stacked in a Box and centred over
            // each other.
            Box(contentAlignment = Alignment.Center) {
                // The 20 dp spinner surrounds the 12 dp close icon.
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
                // The close icon's description, "Stop sync", matches the button's cancel action in
                // this state.
                Icon(Icons.Default.Close, "Stop sync", Modifier.size(12.dp))
            }
        } else Icon(Icons.Default.Refresh, "Sync")
}

/**
 * Used as the dropdown's dismiss handler.
 */
fun hideSyncMenu(showSyncMenu: MutableState<Boolean>) { setShowSyncMenu(showSyncMenu, false) }

@Composable
fun ColumnScope.syncMenuItems(viewModel: CallViewModel, showSyncMenu: MutableState<Boolean>) {
        // The recent scope, described as the last seven days with recordings.
        SyncMenuItem(
            title = "Sync calls",
            subtitle = "Last 7 days · with recordings",
            testTag = "sync_calls_recent",
            onClick = { setShowSyncMenu(showSyncMenu, false); viewModel.syncCalls(SyncScope.RECENT) }
        )
        // A divider separates the quick sync from the full one.
        HorizontalDivider()
        // The full scope; its subtitle warns that it is slower and that it fills this month and
        // last month.
        SyncMenuItem(
            title = "Sync since last month",
            subtitle = "Slower - fills This month and Last month",
            testTag = "sync_calls_full",
            onClick = { setShowSyncMenu(showSyncMenu, false); viewModel.syncCalls(SyncScope.FULL) }
        )
    
}

@Composable
fun BottomNavigationBar(viewModel: CallViewModel, currentScreen: State<Int>) {
    // A two-item bar in which the selected item shows the filled icon and the other shows the
    // outlined one. Each item has a test tag.
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        NavigationBarItem(
            selected = currentScreenValue(currentScreen) == CallViewModel.SCREEN_DASHBOARD,
            onClick = { viewModel.navigateTo(CallViewModel.SCREEN_DASHBOARD) },
            icon = {
                Icon(
                    if (currentScreenValue(currentScreen) == CallViewModel.SCREEN_DASHBOARD) Icons.Default.Assessment else Icons.Outlined.Assessment,
                    "Dashboard"
                )
            },
            label = { Text("Dashboard") },
            modifier = Modifier.testTag("nav_dashboard")
        )
        NavigationBarItem(
            selected = currentScreenValue(currentScreen) == CallViewModel.SCREEN_SETTINGS,
            onClick = { viewModel.navigateTo(CallViewModel.SCREEN_SETTINGS) },
            icon = {
                Icon(
                    if (currentScreenValue(currentScreen) == CallViewModel.SCREEN_SETTINGS) Icons.Default.Settings else Icons.Outlined.Settings,
                    "Settings"
                )
            },
            label = { Text("Settings") },
            modifier = Modifier.testTag("nav_settings")
        )
    }
}

// Banner row announcing an available update, with a button that starts its download.
@Composable
fun updateBannerContent(
    viewModel: CallViewModel,
    updateAvailable: State<AppUpdate.Result.Available?>,
) {
      // A full-width row: the text column takes the remaining width, and the button keeps its own
      // size at the end.
      Row(
          modifier =
              Modifier
                  .fillMaxWidth()
                  .padding(horizontal = 12.dp, vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
      ) {
        Column(modifier = Modifier.weight(1f)) {
          // Composing this banner requires a non-null update, because the value is force-unwrapped
          // here and in the reads below.
          val available = updateAvailableValue(updateAvailable)!!
          Text(
              text = "New Version ${available.versionName} Available!",
              fontWeight = FontWeight.Bold,
              fontSize = 13.sp,
              color = MaterialTheme.colorScheme.onPrimaryContainer,
          )
          // Release notes are shown only when they are not blank.
          if (updateAvailableValue(updateAvailable)!!.notes.isNotBlank()) {
            Text(
                text = updateAvailableValue(updateAvailable)!!.notes,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
            )
          }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The remember keys are the view model and the State object, not its value, so the lambda
        // reads the update at click time and downloads whichever update is current then.
        val onDownloadClick: () -> Unit =
            remember(viewModel, updateAvailable) {
              {
                val available = updateAvailableValue(updateAvailable)!!
                viewModel.downloadUpdate(available.apkUrl)
              }
            }
        Button(
            onClick = onDownloadClick,
            shape = RoundedCornerShape(8.dp),
            content = { Text(text = "Update") },
        )
      }
}

/**
 * The selected range is stored in the view model, which drives the dashboard stats.
 */
fun onDateFilterRangeSelected(viewModel: CallViewModel, range: DateFilterRange) {
    viewModel.setDateFilterRange(range)
}

/**
 * Opens the filtered list for the category with all of its calls.
 */
fun onCategoryOpened(viewModel: CallViewModel, category: CallFilterCategory) {
    viewModel.openFilteredCalls(category)
}

fun emptyAction() {
}

/**
 * Same category, but the list is limited to unique numbers.
 */
fun onCategoryOpenedUnique(viewModel: CallViewModel, category: CallFilterCategory) {
    viewModel.openFilteredCalls(category, uniqueOnly = true)
}

/**
 * A custom tab opens as the ALL category narrowed to that tab, with unique numbers only.
 */
fun onTabOpened(viewModel: CallViewModel, tab: String) {
    viewModel.openFilteredCalls(CallFilterCategory.ALL, customTab = tab, uniqueOnly = true)
}

/**
 * A measure tile opens its category with the measure and the uniqueness choice passed through.
 */
fun onMeasureOpened(viewModel: CallViewModel, category: CallFilterCategory, measure: CallMeasure, unique: Boolean) {
    viewModel.openFilteredCalls(category, uniqueOnly = unique, measure = measure)
}

/**
 * Custom tab names are added to and removed from the list by name.
 */
fun onCustomTabAdded(viewModel: CallViewModel, name: String) {
    viewModel.addCustomTab(name)
}

fun onCustomTabRemoved(viewModel: CallViewModel, name: String) {
    viewModel.removeCustomTab(name)
}

fun onProfileSaved(viewModel: CallViewModel, profile: UserProfile) {
    viewModel.saveProfile(profile)
}

/**
 * Launching with null gives the picker no starting folder.
 */
fun launchFolderPicker(folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>) {
    folderPickerLauncher.launch(null)
}

fun logout(viewModel: CallViewModel) {
    viewModel.logout()
}

/**
 * Setting this index makes CallAssistApp show the permissions screen until onPermissionsDone moves
 * home.
 */
fun navigateToPermissions(viewModel: CallViewModel) {
    viewModel.navigateTo(CallViewModel.SCREEN_PERMISSIONS)
}

fun shareYesterdaySummary(viewModel: CallViewModel) {
    viewModel.shareYesterdaySummary()
}

fun shareApk(viewModel: CallViewModel) {
    viewModel.shareApk()
}

fun emailApk(viewModel: CallViewModel) {
    viewModel.emailApk()
}

fun shareDownloadLink(viewModel: CallViewModel) {
    viewModel.shareDownloadLink()
}

/**
 * Unlike the background check in the startup effect, this call passes no quiet flag.
 */
fun checkForUpdate(viewModel: CallViewModel) {
    viewModel.checkForUpdate()
}

/**
 * Downloads from whatever URL Settings supplies.
 */
fun downloadUpdateFromUrl(viewModel: CallViewModel, url: String) {
    viewModel.downloadUpdate(url)
}

fun dismissUpdate(viewModel: CallViewModel) {
    viewModel.dismissUpdate()
}

fun testWebConnection(viewModel: CallViewModel) {
    viewModel.testWebConnection()
}

/**
 * Bound to Settings' sync-now button.
 */
private fun pushToWebClicked(viewModel: CallViewModel) {
    viewModel.pushToWeb(true)
}

private fun uploadOnMobileDataChanged(viewModel: CallViewModel, allowed: Boolean) {
    viewModel.setUploadOnMobileData(allowed)
}

/**
 * The home URL comes from the view model and opens the same way as the web links on the lead page.
 */
private fun openWebViewClicked(viewModel: CallViewModel) {
    viewModel.openWebView(viewModel.webHomeUrl())
}

private fun dismissPasswordNoticeClicked(viewModel: CallViewModel) {
    viewModel.dismissPasswordNotice()
}

private fun phoneBrandChanged(viewModel: CallViewModel, brandKey: String) {
    viewModel.setPhoneBrand(brandKey)
}

/**
 * The callback gets the line of text that describes what was found.
 */
private fun testFindLastRecordingClicked(viewModel: CallViewModel, callback: (String) -> Unit) {
    // The callback is handed straight to the view model, which supplies the result text.
    viewModel.testFindLastRecording(callback)
}

/**
 * The profile is passed with the new name, mobile and email, any of which may be null.
 */
private fun profileSaved(viewModel: CallViewModel, profile: UserProfile, name: String?, mobile: String?, email: String?) {
    viewModel.updateProfileField(profile, name, mobile, email)
}

private fun mobileVerificationClicked(viewModel: CallViewModel) {
    viewModel.openMobileVerification()
}

/**
 * The Int comes from Settings and is passed through unchanged.
 */
private fun emailVerificationSent(viewModel: CallViewModel, which: Int) {
    viewModel.sendEmailVerification(which)
}

private fun verifyInfoRefreshClicked(viewModel: CallViewModel) {
    viewModel.refreshVerifyInfo()
}

private fun messageShown(viewModel: CallViewModel, message: String) {
    viewModel.showMessage(message)
}

@Composable
private fun SyncMenuItem(title: String, subtitle: String, testTag: String, onClick: () -> Unit) {
    // The title is semibold, above a smaller subtitle in the variant colour. The test tag lets UI
    // tests find each menu entry.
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
