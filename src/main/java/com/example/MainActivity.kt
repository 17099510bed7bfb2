package com.example

import android.content.Context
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.appinfo.AppDistribution
import com.example.data.sync.CallLogObserver
import com.example.data.sync.KeepAliveService
import com.example.ui.CallViewModel
import com.example.ui.components.CallAssistWebViewScreen
import com.example.ui.components.AutoRecordingTipDialog
import com.example.ui.components.LeadDetailScreen
import com.example.ui.components.PermissionsScreen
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
    val uniqueOnly by viewModel.uniqueOnly.collectAsStateWithLifecycle()
    val isCheckingUpdate by viewModel.isCheckingUpdate.collectAsStateWithLifecycle()
    val updateCheckNote by viewModel.updateCheckNote.collectAsStateWithLifecycle()
    val updateAvailable by viewModel.updateAvailable.collectAsStateWithLifecycle()

    val filteredDashboardCalls by viewModel.filteredDashboardCalls.collectAsStateWithLifecycle()
    val filteredNumberCounts by viewModel.filteredNumberCounts.collectAsStateWithLifecycle()
    val dashboardCategoryFilter by viewModel.dashboardCategoryFilter.collectAsStateWithLifecycle()
    val dashboardTabFilter by viewModel.dashboardTabFilter.collectAsStateWithLifecycle()
    val selectedNumberFilter by viewModel.selectedNumberFilter.collectAsStateWithLifecycle()
    val selectedCall by viewModel.selectedCall.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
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
    var showSyncMenu by remember { mutableStateOf(false) }

    // Signed in and away from the home screen: back is handed to the ViewModel.
    BackHandler(enabled = isLoggedIn && currentScreen != 0) {
        viewModel.handleBack()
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

    fun permissionsReady(ctx: Context): Boolean = hasAllPermissions(ctx)

    // Whether the required permissions are granted.
    var permsReady by remember { mutableStateOf(permissionsReady(context)) }

    // Re-check permissions when the app returns to the foreground (e.g., from system Settings)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so the observer moves with it if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Lets a grant made in system Settings take effect without restarting the app.
                permsReady = permissionsReady(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, stops a stale observer
        // from writing permsReady.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Launch the foreground listener service after user completes the permissions screen.
    LaunchedEffect(hasSeenPermissionsScreen, isLoggedIn, permsReady) {
        // The effect restarts whenever any of its three keys changes, so the observer registration
        // and the automatic update check repeat then too. The service starts only once permsReady
        // is true.
        if (hasSeenPermissionsScreen && isLoggedIn == true) {
            CallLogObserver.register(context)
            if (permsReady) KeepAliveService.start(context)
            // Check for updates in the background.
            viewModel.checkForUpdate(auto = true)
        }
    }

    // SAF folder picker to grant read access to the on-phone recording folder.
    val folderPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            val flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            // Failures to persist the grant are ignored and the URI is still passed on. Without a
            // persisted grant, access to the tree does not outlast the app process.
            try { context.contentResolver.takePersistableUriPermission(uri, flags) } catch (_: Exception) {}
            viewModel.onFolderPermissionGranted(uri)
        }
    }

    // Web sign-in page opened from the sign-in screen; shown full-screen until it is closed.
    var authWebUrl by remember { mutableStateOf<String?>(null) }

    // Checked before the update dialog and the sign-in screen, so this web page alone fills the
    // screen.
    if (isLoggedIn == false && authWebUrl != null) {
        CallAssistWebViewScreen(
            url = authWebUrl!!,
            onBack = { authWebUrl = null },
            onSignedIn = { result ->
                viewModel.completeWebSignIn(result)
                authWebUrl = null
            },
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
            onDownload = { viewModel.downloadAppUpdate(requiredUpdate) },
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
            onConnect = { email, pass, company, remember -> viewModel.connectWebAccount(email, pass, company, remember) },
            rememberedEmail = remember { viewModel.savedLoginEmail() },
            rememberedPassword = remember { viewModel.savedLoginPassword() },
            onTest = { email, pass, otpSent, code, company, roleId -> viewModel.testWebLogin(email, pass, otpSent, code, company, roleId) },
            onMagicLink = { email, company, done -> viewModel.requestMagicLink(email, company, done) },
            onVerifyMagicOtp = { email, code, company, roleId, done -> viewModel.verifyMagicLinkOtp(email, code, company, roleId, done) },
            onGoogleSignIn = { email -> viewModel.onGoogleSignIn(email) },
            onOpenWordPress = { viewModel.openWordPressSignIn() },
            onOpenGoogle = { authWebUrl = viewModel.openGoogleSignIn() },
            onPlayConnect = { authWebUrl = viewModel.openPlayConnect() },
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
            onContinue = { viewModel.completePermissionsOnboarding(context); permsReady = permissionsReady(context) },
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
        viewModel.onCallPhonePermissionResult(
            callPhoneGranted = grants[android.Manifest.permission.CALL_PHONE] == true
        )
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
        BackHandler { viewModel.closeVerification() }
        VerifyMobileScreen(
            mobile = info?.mobile ?: "",
            state = verifyState,
            onRequestPermissions = {
                callPermissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.CALL_PHONE,
                        android.Manifest.permission.READ_PHONE_STATE
                    )
                )
            },
            onLater = { viewModel.verifyDeferLater() },
            onContinue = { viewModel.finishVerification() }
        )
        // The dashboard is not composed behind the gate.
        return
    }

    // Show the auto-recording tip until it is dismissed.
    if (hasSeenPermissionsScreen && !userProfile.isTipDismissed) {
        // Not a return, so the tip is drawn over whichever screen follows, including the
        // full-screen web UI.
        AutoRecordingTipDialog(onDismiss = { viewModel.markTipDismissed() })
    }

    // Hosted in-app full-screen web UI.
    if (currentScreen == 7) {
        // Not keyed, so the saved login is read once each time screen 7 enters composition.
        val loginCreds = remember { viewModel.savedWebLogin() }
        CallAssistWebViewScreen(
            url = currentWebViewUrl,
            onBack = { viewModel.dismissWebView() },
            prefillEmail = loginCreds?.email ?: "",
            prefillPassword = loginCreds?.password ?: "",
        )
        return
    }

    // Per-call analysis status and per-tab call counts.
    val analysisProgress by viewModel.analysisProgress.collectAsStateWithLifecycle()
    val tabCallCounts by viewModel.tabCallCounts.collectAsStateWithLifecycle()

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
            onBack = { viewModel.clearSelection() },
            onSelect = { viewModel.openCallDetails(it) },
            isAnalyzing = analyzingCallId == safeSelectedCall.id || analysisProgress[safeSelectedCall.id]?.working == true,
            onUpdateNotes = { id, n -> viewModel.updateCallNotes(id, n) },
            onUpdateManualName = { id, n -> viewModel.updateManualName(id, n) },
            onTranscribe = { viewModel.transcribeCallRecording(it) },
            onAnalyze = { viewModel.analyzeCallRecording(it) },
            onToggleStar = { id, s -> viewModel.toggleStar(id, s) },
            onExportTxt = { viewModel.exportTranscriptAsTxt(it) },
            onUpdateTemperature = { id, temp -> viewModel.updateLeadTemperature(id, temp) },
            isVoiceRecording = isVoiceRecording,
            isPlayingAudio = isPlayingAudio,
            onVoicePlay = { viewModel.playVoiceNote(it) },
            webUrl = viewModel.webUrlForCall(safeSelectedCall),
            onOpenWeb = { viewModel.openWebUrl(it) },
            webbookEnabled = userProfile.customTabs,
            onUpdateInquiryType = { id, type -> viewModel.updateInquiryType(id, type) },
            onUpdateTags = { id, t -> viewModel.updateTags(id, t) },
            historyCallCount = selectedCallCount,
            analysisPhaseMessage = analysisProgress[safeSelectedCall.id]?.status,
            analyzeProgressMessage = analysisProgress[safeSelectedCall.id]?.message,
        )
    } else if (currentScreen == 6) {
        // Full-screen dashboard call lists with their tab, category and search filters.
        Scaffold(
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
        ) { innerPadding ->
            TabsScreen(
                selectedTab = dashboardTabFilter,
                latestConnected = filteredDashboardCalls,
                allNumbers = filteredNumberCounts,
                categoryFilter = dashboardCategoryFilter,
                searchQuery = searchQuery,
                webbookEnabled = userProfile.customTabs,
                uniqueOnly = uniqueOnly,
                onUniqueOnlyChange = { viewModel.setUniqueOnly(it) },
                onSelectTab = { viewModel.setDashboardTabFilter(it) },
                onNumberFilterChange = { viewModel.setNumberFilterFromLeads(it) },
                analyzingCallId = analyzingCallId,
                onCategoryFilterChange = { viewModel.setDashboardCategoryFilter(it) },
                onSearchQueryChange = { viewModel.onSearchQueryChange(it) },
                onSelectCall = { viewModel.openCallDetails(it) },
                onTranscribe = { viewModel.transcribeCallRecording(it) },
                onToggleStar = { id, s -> viewModel.toggleStar(id, s) },
                onSync = { viewModel.syncFromCallLog(30) },
                onExportCsv = { tab -> viewModel.exportDashboardCsv(tab) },
                onOpenWeb = { n -> viewModel.openWebAppFor(n) },
                modifier = Modifier.padding(innerPadding)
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
                                2 -> "Reports & Analytics"
                                3 -> "Data Backup & Export"
                                else -> "Settings"
                            }
                            Text(
                                text = titleText,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    actions = {
                        // Sync menu action (dropdown) on Dashboard and Settings screens
                        if (currentScreen == 0 || currentScreen == 4) {
                            // Disabled while a sync runs, and the click also re-checks isSyncing
                            // before opening the menu.
                            IconButton(onClick = { if (!isSyncing) showSyncMenu = true }, enabled = !isSyncing) {
                                if (isSyncing) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                } else {
                                    Icon(Icons.Default.Refresh, contentDescription = "Sync")
                                }
                            }
                            DropdownMenu(
                                expanded = showSyncMenu,
                                onDismissRequest = { showSyncMenu = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Sync today only") },
                                    onClick = { showSyncMenu = false; viewModel.syncFromCallLog(1) }
                                )
                                DropdownMenuItem(
                                    text = { Text("Sync last 30 days") },
                                    onClick = { showSyncMenu = false; viewModel.syncFromCallLog(30) }
                                )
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
            // Transitions between modules
            AnimatedContent(
                targetState = currentScreen,
                transitionSpec = {
                    fadeIn(animationSpec = tween(300)) + slideIntoContainer(SlideDirection.Left) togetherWith
                            fadeOut(animationSpec = tween(250)) + slideOutOfContainer(SlideDirection.Left)
                },
                label = "screen_tab_transition",
                modifier = Modifier.padding(paddingValues)
            ) { index ->
                when (index) {
                    // Only indexes 0, 2, 3 and 4 draw content inside the shell; any other index
                    // leaves the content area empty.
                    0 -> DashboardScreen(
                        stats = dashboardStats,
                        selectedDateRange = selectedDateRange,
                        tabCallCounts = tabCallCounts,
                        onOpenTab = { tab ->
                            viewModel.setDashboardTabFilter(tab)
                            viewModel.navigateTo(6)
                        },
                        onSeeLeads = { id: String?, name: String? ->
                            viewModel.setDashboardInquiryFilter(id, name)
                            viewModel.navigateTo(6)
                        },
                        onSelectDateRange = { viewModel.selectDateRange(it) }
                    )
                    2 -> { // Report screen
                        ReportScreen(dashboardStats, userProfile.businessName)
                    }
                    3 -> { // Backup Screen
                        BackupScreen(context, dashboardStats)
                    }
                    4 -> { // Settings
                        SettingsScreen(
                            profile = userProfile,
                            recordingMatchStatus = recordingMatchStatus,
                            folderUriGranted = recordingMatchStatus.contains("(Folder)"),
                            syncProgressText = syncProgressText,
                            onUpdatePrefix = { viewModel.updatePrefix(it) },
                            onUpdateSuffix = { viewModel.updateSuffix(it) },
                            onUpdateRegex = { viewModel.updateRegex(it) },
                            onUpdateBusinessName = { viewModel.setBusinessName(it) },
                            onUpdateHistoryCheckVisible = { viewModel.setHistoryCheckVisibility(it) },
                            onUpdateAutoRecordLinked = { viewModel.setAutoRecordLinked(it) },
                            onUpdateSuppressLinkedRows = { viewModel.setSuppressLinkedRows(it) },
                            onUpdateExportEncrypted = { viewModel.setIncludeEncryptedMedia(it) },
                            onScanFolder = { viewModel.scanMissingFolderRecordings(context) },
                            onOpenFolderPicker = { folderPickerLauncher.launch(null) },
                            onUpdateDefaultRecordingBehaviour = { viewModel.setDefaultRecordingBehaviour(it) },
                            onUpdatePlivoAccountSid = { viewModel.setPlivoAccountSid(it) },
                            onUpdatePlivoAuthToken = { viewModel.setPlivoAuthToken(it) },
                            onUpdatePlivoSourceNumber = { viewModel.setPlivoSourceNumber(it) },
                            onUpdatePlivoDestinationNumber = { viewModel.setPlivoDestinationNumber(it) },
                            onUpdatePlivoAnswerUrl = { viewModel.setPlivoAnswerUrl(it) },
                            onUpdateCsvListenerEnabled = { viewModel.setCsvListenerEnabled(it) },
                            onUpdateListenUrl = { viewModel.setListenUrl(it) },
                            onUpdateListenPhone = { viewModel.setListenPhone(it) },
                            onUpdateVirtualSmsWindowMinutes = { viewModel.setVirtualSmsWindowMinutes(it) },
                            onUpdateRecordingRetentionDays = { viewModel.setRecordingRetentionDays(it) },
                            onWebDiagnostics = { viewModel.openWebDiagnostics() },
                            onCheckUpdate = { viewModel.checkForUpdate(auto = false) },
                            isCheckingUpdate = isCheckingUpdate,
                            updateCheckNote = updateCheckNote,
                            updateAvailable = updateAvailable,
                            webAccount = webAccount,
                            webBusy = isWebBusy,
                            webTestResult = webTestResult,
                            pendingWebSyncCount = pendingWebSyncCount,
                            uploadOnMobileData = uploadOnMobileData,
                            onUpdateUploadOnMobileData = { viewModel.setUploadOnMobileData(it) },
                            isLoggingOut = false,
                            onLogout = { viewModel.logout() },
                            isDeletingAccount = false,
                            onDeleteAccount = { viewModel.deleteAccount() },
                            hasVerifiedMobile = verifyInfo?.verified == true,
                            onStartVerification = { viewModel.openVerification() }
                        )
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
