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

// Root composable: collects view-model state and chooses the screen to show.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallAssistApp(
    viewModel: CallViewModel = viewModel()
) {
    val context = LocalContext.current

    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val webAccount by viewModel.webAccount.collectAsStateWithLifecycle()
    val isWebBusy by viewModel.isWebBusy.collectAsStateWithLifecycle()
    val webError by viewModel.webError.collectAsStateWithLifecycle()
    val webTestResult by viewModel.webTestResult.collectAsStateWithLifecycle()
    val pendingWebSyncCount by viewModel.pendingWebSyncCount.collectAsStateWithLifecycle()
    val uploadOnMobileData by viewModel.uploadOnMobileData.collectAsStateWithLifecycle()
    val hasSeenPermissionsScreen by viewModel.hasSeenPermissionsScreen.collectAsStateWithLifecycle()
    val currentScreen by viewModel.currentScreen.collectAsStateWithLifecycle()
    val userProfile by viewModel.userProfile.collectAsStateWithLifecycle()
    val dashboardStats by viewModel.dashboardStats.collectAsStateWithLifecycle()
    val selectedDateRange by viewModel.selectedDateRange.collectAsStateWithLifecycle()
    val uniqueOnly = viewModel.uniqueOnly.collectAsStateWithLifecycle()
    val isCheckingUpdate by viewModel.isCheckingUpdate.collectAsStateWithLifecycle()
    val updateCheckNote by viewModel.updateCheckNote.collectAsStateWithLifecycle()
    val updateAvailable by viewModel.updateAvailable.collectAsStateWithLifecycle()

    val filteredDashboardCalls = viewModel.filteredDashboardCalls.collectAsStateWithLifecycle()
    val filteredNumberCounts = viewModel.filteredNumberCounts.collectAsStateWithLifecycle()
    val dashboardCategoryFilter = viewModel.dashboardCategoryFilter.collectAsStateWithLifecycle()
    val dashboardTabFilter = viewModel.dashboardTabFilter.collectAsStateWithLifecycle()
    val selectedNumberFilter by viewModel.selectedNumberFilter.collectAsStateWithLifecycle()
    val selectedCall by viewModel.selectedCall.collectAsStateWithLifecycle()
    val searchQuery = viewModel.searchQuery.collectAsStateWithLifecycle()
    val recordingMatchStatus by viewModel.recordingMatchStatus.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val syncProgressText by viewModel.syncProgressText.collectAsStateWithLifecycle()
    val analyzingCallId by viewModel.isAnalyzingCallId.collectAsStateWithLifecycle()
    val isVoiceRecording by viewModel.isVoiceRecording.collectAsStateWithLifecycle()
    val isPlayingAudio by viewModel.isPlayingAudio.collectAsStateWithLifecycle()

    val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
    val currentWebViewUrl by viewModel.currentWebViewUrl.collectAsStateWithLifecycle()

    // A single host is shared by both scaffolds, so a message shows on whichever one is composed.
    val snackbarHostState = remember { SnackbarHostState() }
    val showSyncMenu = remember { mutableStateOf(false) }

    // Signed in and away from the home screen: back is handed to the ViewModel.
    BackHandler(enabled = isLoggedIn && currentScreen != 0) {
        onBackClick(viewModel)
    }

    // Show status message (toasts)
    LaunchedEffect(statusMessage) {
        // Copied to a local because a delegated property cannot be smart-cast after the null/blank
        // check.
        val msg = statusMessage
        if (!msg.isNullOrBlank()) {
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only after it has been shown. A later identical message still re-triggers the effect
            // because the key passes through null.
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            viewModel.clearStatusMessage()
        }
    }

    // Whether the required permissions are granted.
    val permsReadyState = remember { mutableStateOf(permissionsReady(context)) }
    val permsReady by permsReadyState

    // Re-check permissions when the app returns to the foreground (e.g., from system Settings)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so the observer moves with it if the owner changes.
    DisposableEffect(lifecycleOwner) { observePermissions(lifecycleOwner, context, permsReadyState) }

    // Launch the foreground listener service after user completes the permissions screen.
    LaunchedEffect(hasSeenPermissionsScreen, isLoggedIn, permsReady) {
        // The effect restarts whenever any of its three keys changes, so the observer registration
        // and the automatic update check repeat then too. The service starts only once permsReady
        // is true.
        if (hasSeenPermissionsScreen && isLoggedIn == true) {
            CallLogObserver.register(context)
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
    var authWebUrl by authWebUrlState

    // Checked before the update dialog and the sign-in screen, so this web page alone fills the
    // screen.
    if (isLoggedIn == false && authWebUrl != null) {
        CallAssistWebViewScreen(
            url = authWebUrl!!,
            onBack = { authWebUrl = null },
            onUrlChanged = { onAuthWebUrlChanged(viewModel, authWebUrlState, it) },
        )
        // Nothing else is composed while the auth page is open.
        return
    }

    // A required update shows a blocking dialog over every screen.
    val requiredUpdate = updateAvailable?.takeIf { it.required }
    // This branch does not return, so the dialog is composed over whatever screen follows,
    // including the sign-in screen. It is not composed over the auth web view, which returned
    // above.
    if (requiredUpdate != null) {
        // Read once while the dialog stays composed.
        val currentVersionLabel = remember { AppDistribution.versionLabel(context) }
        UpdateRequiredDialog(
            info = requiredUpdate,
            currentVersionLabel = currentVersionLabel,
            onDownload = { downloadUpdate(viewModel, requiredUpdate) },
        )
    }

    // Not signed in: show the sign-in screen.
    if (isLoggedIn == false) {
        val webBase = webAccount.baseUrl
        val busy = isWebBusy
        val err = webError
        val test = webTestResult
        WebSignInScreen(
            baseUrl = webBase,
            busy = busy, error = err, testResult = test,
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
        // While signed out, none of the permission, verification or dashboard effects below are
        // composed.
        return
    }

    // Signed in: the permissions screen until permissions are granted, then the verification
    // gate or the dashboard.
    if (!hasSeenPermissionsScreen || currentScreen == 5 || !permsReady) {
        // Screen 5 forces this screen even when everything is granted; isFirstTime is then false.
        // onContinue re-checks permissions at once because no ON_RESUME may follow the grant.
        PermissionsScreen(
            onContinue = { onPermissionsDone(viewModel, context, permsReadyState) },
            isFirstTime = !hasSeenPermissionsScreen || !permsReady,
        )
        // The verification gate and the dashboard are not composed until this screen is passed.
        return
    }

    // --- MOBILE-NUMBER VERIFICATION GATE ----------------------------------------
    // Sits between "logged in" and the dashboard. When it applies, the dashboard is NOT
    // composed behind it.
    val verifyInfo by viewModel.verifyInfo.collectAsStateWithLifecycle()
    val verifyState by viewModel.verifyState.collectAsStateWithLifecycle()
    val verifyLater by viewModel.verifyLater.collectAsStateWithLifecycle()
    val verifyOpen by viewModel.verifyOpen.collectAsStateWithLifecycle()

    // Refresh the verification status once signed in.
    LaunchedEffect(isLoggedIn) {
        // This effect leaves composition on every early return above, so refreshVerifyInfo runs
        // again each time composition gets back to this point, not only when isLoggedIn changes.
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
    // && binds tighter than ||, so the first clause reads "unverified, and either required and not
    // deferred, or opened by the user". The second clause keeps the screen up after verification
    // succeeds, once info.verified is true, for as long as verifyState stays Verified and the
    // check is required or was opened.
    val showGate = (info != null && !info.verified && (info.required && !verifyLater || verifyOpen)) ||
        (verifyState is VerifyState.Verified && (info?.required == true || verifyOpen))

    if (showGate) {
        // Composed after the BackHandler at the top, so it takes priority over it while the gate
        // is showing.
        BackHandler { onLaterClick(viewModel) }
        VerifyMobileScreen(
            mobile = info?.mobile ?: "",
            state = verifyState,
            onVerify = { requestCallPermissions(callPermissionLauncher) },
            onLater = { onVerifyLater(viewModel) },
            onContinue = { onFinishVerification(viewModel) }
        )
        // The dashboard is not composed behind the gate.
        return
    }

    // Show the auto-recording tip until it is dismissed.
    if (hasSeenPermissionsScreen && !userProfile.isTipDismissed) {
        // Not a return, so the tip is drawn over whichever screen follows, including the
        // full-screen web UI.
        AutoRecordingTipDialog(onDismiss = { onDismissTip(viewModel) })
    }

    // Hosted in-app full-screen web UI.
    if (currentScreen == 7) {
        // Not keyed, so the saved login is read once each time screen 7 enters composition.
        val loginCreds = remember { viewModel.savedWebLogin() }
        CallAssistWebViewScreen(
            url = currentWebViewUrl,
            onBack = { onCloseWebView(viewModel) },
            prefillEmail = loginCreds?.email ?: "",
            prefillPassword = loginCreds?.password ?: "",
        )
        return
    }

    // Per-call analysis status and per-tab call counts.
    val analysisProgress by viewModel.analysisProgress.collectAsStateWithLifecycle()
    val tabCallCounts by viewModel.tabCallCounts.collectAsStateWithLifecycle()
    val followUpCalls by viewModel.followUpCalls.collectAsStateWithLifecycle()

    // Call count for the selected number, shown on the detail screen.
    val selectedCallCount by produceState<Int?>(null, selectedCall?.phoneNumber) {
        val number = selectedCall?.phoneNumber
        value = number?.let { viewModel.countCallsForNumber(it) }
    }

    // Call detail screen, full page.
    if (currentScreen == 1 && selectedCall != null) {
        // The delegated property cannot be smart-cast, so the null check above is asserted here
        // once.
        val safeSelectedCall = selectedCall!!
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
    } else if (currentScreen == 6) {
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
                innerPadding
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
                            // Screen 4 and any other index without its own title show "Settings".
                            val titleText = when (currentScreen) {
                                0 -> "Leads Feed"
                                3 -> "Follow-ups"
                                else -> "Settings"
                            }
                            Text(
                                text = titleText,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    actions = {
                        // The web app's home page, in the app.
                        IconButton(onClick = { openWebViewClicked(viewModel) }, modifier = Modifier.testTag("top_web_button")) {
                            Icon(Icons.Default.Public, contentDescription = "Web dashboard")
                        }
                        // Sync menu action (dropdown) on Dashboard and Settings screens
                        if (currentScreen == 0 || currentScreen == 4) {
                            // While a sync runs the button cancels it instead of opening the menu.
                            Box {
                                IconButton(onClick = { if (isSyncing) viewModel.cancelSync() else showSyncMenu.value = true }) {
                                    syncIcon(viewModel.isSyncing.collectAsStateWithLifecycle())
                                }
                                DropdownMenu(
                                    expanded = showSyncMenu.value,
                                    onDismissRequest = { hideSyncMenu(showSyncMenu) }
                                ) {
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
                    NavigationBarItem(
                        icon = { Icon(Icons.Default.PhoneCallback, contentDescription = "Leads") },
                        label = { Text("Leads", fontSize = 11.sp) },
                        selected = currentScreen == 0,
                        onClick = { viewModel.navigateTo(0) },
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
                    // Screen 6 is drawn by the full-screen branch above, which has no bottom bar.
                    NavigationBarItem(
                        icon = { Icon(Icons.Default.BarChart, contentDescription = "Dashboard") },
                        label = { Text("Dashboard", fontSize = 11.sp) },
                        selected = currentScreen == 6,
                        onClick = { viewModel.navigateTo(6) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        )
                    )
                    NavigationBarItem(
                        icon = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
                        label = { Text("Settings", fontSize = 11.sp) },
                        selected = currentScreen == 4,
                        onClick = { viewModel.navigateTo(4) },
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
                        0 -> DashboardScreen(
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
                        CallViewModel.SCREEN_FOLLOW_UPS -> FollowUpsTab(
                            calls = followUpCalls,
                            onCallClick = { viewModel.selectCall(it) },
                            onToggleActionItem = { callId, item -> onActionItemToggled(viewModel, callId, item) }
                        )
                        4 -> { // Settings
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
                                onOpenPermissions = { navigateToSettings(viewModel) },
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
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MyApplicationTheme { CallAssistApp() } }
    }
}
