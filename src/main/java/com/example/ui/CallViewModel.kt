/*
 * Holds the screen state for a call-tracking app and carries out the user's actions: which screen
 * is shown, the open call, the dashboard filters, sync, sign-in, verification, update and analysis
 * progress. Each piece of state is a private or internal MutableStateFlow exposed as a read-only
 * StateFlow. The selected date range drives a re-query of calls, and those calls feed the
 * dashboard stats and, combined with the filter flows, the per-number counts and the filtered
 * list. Most actions launch a coroutine on the IO dispatcher, call the repository or web client,
 * switch to Main to publish the result, and end with pushToWeb so the server mirrors the change.
 * Initialisation runs top to bottom: the repository is built in the first init block before the
 * flows that read it, and the remembered-login sign-in runs in a second init block after every
 * flow it writes exists.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.appinfo.AppDistribution
import com.example.data.appinfo.AppUpdate
import com.example.data.briefing.DailyBriefing
import com.example.data.briefing.DailyBriefingWorker
import com.example.data.contacts.ContactSaver
import com.example.data.db.AppDatabase
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.CallRecordEntity
import com.example.data.model.DashboardStats
import com.example.data.model.DateFilterRange
import com.example.data.model.LeadTemperature
import com.example.data.model.RecordingMatchStatus
import com.example.data.model.SyncScope
import com.example.data.model.UserProfile
import com.example.data.recording.AudioInspector
import com.example.data.recording.RecordingMatcher
import com.example.data.recording.SafFileItem
import com.example.data.recording.VoiceSummaryRecorder
import com.example.data.repository.CallRepository
import com.example.data.repository.UserProfileRepository
import com.example.data.sync.CallSyncWorker
import com.example.data.sync.KeepAliveService
import com.example.data.web.UserTagStore
import com.example.data.web.VerificationCalls
import com.example.data.web.WebAccount
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import com.example.data.web.WebSync
import com.example.data.web.WebSyncWorker
import com.example.ui.components.VerifyState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalCoroutinesApi::class)
class CallViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The single player used for replaying recordings. It is non-null only while something plays,
     * and is released on stop, on completion and in onCleared.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The screen to return to when the call detail closes. It is recorded only when detail is
     * entered from another screen, so opening a second call from detail keeps the first return
     * target.
     */
    private var screenBeforeDetail: Int = SCREEN_HOME
    /**
     * The return screen for the filtered-calls list, kept by the same rule as the detail one.
     */
    private var screenBeforeFiltered: Int = SCREEN_HOME
    /**
     * The return screen for the in-app web view, kept by the same rule as the detail one.
     */
    private var screenBeforeWebView: Int = SCREEN_HOME
    /**
     * The most recent call-log or recording sync. cancelSync cancels it, and each new sync
     * replaces it.
     */
    private var syncJob: Job? = null
    /**
     * The running missed-call verification. Starting a new one, or choosing to verify later,
     * cancels it.
     */
    private var verifyJob: Job? = null

    /**
     * Local profile storage. Its userProfile flow is re-exposed below, and every profile change in
     * this class goes through it.
     */
    internal val userProfileRepository = UserProfileRepository(application)

    // Web-API session + client
    private val webSession = WebSessionStore(application)
    /**
     * The web client is built over the session store, so each request uses the account held there.
     */
    internal val webApi = WebApi(webSession)
    /**
     * Numbers the user has tagged by hand. A number is marked before its calls' tab, lead
     * temperature or personal flag changes.
     */
    private val userTags = UserTagStore(application)
    /**
     * Records the short spoken summaries attached to calls. It returns a path on start and a file
     * on stop.
     */
    private val voiceRecorder = VoiceSummaryRecorder(application)
    val userProfile: StateFlow<UserProfile> = userProfileRepository.userProfile

    /**
     * Seeded once from the stored account when the view model is built. This class does not write
     * it again, so it does not follow later changes to webSession.account on its own.
     */
    internal val _isLoggedIn = MutableStateFlow(webSession.account.value.isSignedIn)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Starts from the stored consent flag and turns true in completePermissionsOnboarding.
     */
    private val _hasSeenPermissionsScreen =
        MutableStateFlow(userProfileRepository.userProfile.value.isConsentGranted)
    val hasSeenPermissionsScreen: StateFlow<Boolean> = _hasSeenPermissionsScreen.asStateFlow()

    /**
     * Holds one of the SCREEN_ constants. It starts at SCREEN_HOME, which has the same value as
     * SCREEN_DASHBOARD.
     */
    internal val _currentScreen = MutableStateFlow(SCREEN_HOME)
    val currentScreen: StateFlow<Int> = _currentScreen.asStateFlow()

    /**
     * Non-null while a call's detail is open. Edits replace it with the reloaded call only when
     * the ids still match, so a late reload never swaps in a different call.
     */
    internal val _selectedCall = MutableStateFlow<CallRecordEntity?>(null)
    val selectedCall: StateFlow<CallRecordEntity?> = _selectedCall.asStateFlow()

    /**
     * Starts at TODAY. Every change re-queries rangeCalls through the bounds flow.
     */
    private val _selectedDateRange = MutableStateFlow(DateFilterRange.TODAY)
    val selectedDateRange: StateFlow<DateFilterRange> = _selectedDateRange.asStateFlow()

    /**
     * Category filter for the dashboard lists. It is reset to ALL when the filtered list closes.
     */
    private val _dashboardCategoryFilter = MutableStateFlow(CallFilterCategory.ALL)
    val dashboardCategoryFilter: StateFlow<CallFilterCategory> = _dashboardCategoryFilter.asStateFlow()

    /**
     * An exact phone number to filter on. Null means any number.
     */
    private val _selectedNumberFilter = MutableStateFlow<String?>(null)
    val selectedNumberFilter: StateFlow<String?> = _selectedNumberFilter.asStateFlow()

    /**
     * Free-text search. A blank value matches every call.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Guards syncCalls and syncRecordings: each returns at once while this is true, so only one
     * sync runs at a time. Their finally blocks clear it.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    // Sync progress tracking details
    internal val _syncProgressText = MutableStateFlow<String?>(null)
    val syncProgressText: StateFlow<String?> = _syncProgressText.asStateFlow()

    /**
     * The id of the call being analysed, or null when none is.
     */
    private val _isAnalyzingCallId = MutableStateFlow<Long?>(null)
    val isAnalyzingCallId: StateFlow<Long?> = _isAnalyzingCallId.asStateFlow()

    // `isVoiceRecording` is true while the user is dictating a call summary.
    // `isPlayingAudio` tracks if we're currently running the replay MediaPlayer.
    private val _isVoiceRecording = MutableStateFlow(false)
    val isVoiceRecording: StateFlow<Boolean> = _isVoiceRecording.asStateFlow()

    private val _isPlayingAudio = MutableStateFlow(false)
    val isPlayingAudio: StateFlow<Boolean> = _isPlayingAudio.asStateFlow()

    /**
     * A one-shot message for the UI. Each new message replaces the last, and clearStatusMessage
     * empties it.
     */
    internal val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /**
     * Assigned in the init block below. Its declaration comes before the flows that read it
     * because property initialisers and init blocks run in the order they are written.
     */
    internal val repository: CallRepository

    /**
     * Runs before any property declared after it, so the database, repository and worker schedules
     * exist before rangeCalls, recordingMatchStatus and followUpCalls are built.
     */
    init {
        val db = AppDatabase.getDatabase(application)
        // WebSync is given the same DAO and session as the repository, so uploads read the same
        // call table that imports write.
        repository = CallRepository(db.callDao(), WebSync(db.callDao(), webSession, webApi))
        // The periodic call sync is requested each time this view model is created.
        CallSyncWorker.schedulePeriodicSync(application)
        // Keep the daily-briefing worker in step with the synced preference.
        applyBriefingSchedule(userProfileRepository.userProfile.value.dailyBriefingEnabled)
        // Loads the stored verification-call attempts before any verification can record a new
        // one.
        VerificationCalls.load(application)
    }

    // Start/end epoch millis of the selected date range
    private val dateRangeBounds: Flow<Pair<Long, Long>> = BoundsFlow(_selectedDateRange)

    // Calls inside the selected date range, re-queried whenever the range changes
    val rangeCalls: StateFlow<List<CallRecordEntity>> = dateRangeBounds
        .transformLatest { bounds -> RangeCallsTransform(this@CallViewModel)(this, bounds) }
        .flowOn(Dispatchers.Default)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = emptyList()
        )

    /**
     * Built from rangeCalls, so stats are recomputed when the date range's calls change. It shows
     * an empty DashboardStats until the first value arrives. WhileSubscribed(5000) keeps the
     * upstream alive for 5 s after the last collector leaves, so a short gap such as a rotation
     * does not restart the query.
     */
    val dashboardStats: StateFlow<DashboardStats> = StatsFlow(rangeCalls, this)
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            DashboardStats()
        )

    /**
     * Custom-tab filter for the dashboard. Null means any tab, and matchesFilter compares it
     * without regard to case.
     */
    private val _dashboardTabFilter = MutableStateFlow<String?>(null)
    val dashboardTabFilter: StateFlow<String?> = _dashboardTabFilter.asStateFlow()

    // Unique-numbers toggle for the dashboard
    private val _uniqueOnly = MutableStateFlow(false)
    val uniqueOnly: StateFlow<Boolean> = _uniqueOnly.asStateFlow()

    // Which counting unit the per-number counts are measured in
    private val _measure = MutableStateFlow(CallMeasure.ALL)
    val measure: StateFlow<CallMeasure> = _measure.asStateFlow()

    // All dashboard-local filters merged into one value
    private val filterState: Flow<FilterState> = combine(
        _dashboardCategoryFilter,
        _selectedNumberFilter,
        _searchQuery,
        _dashboardTabFilter,
        combine(_uniqueOnly, _measure) { unique, measure -> Pair(unique, measure) }
    ) { category, number, query, tab, uniqueAndMeasure ->
        FilterState(category, number, query, tab, uniqueAndMeasure.first, uniqueAndMeasure.second)
    }

    // Per-number counts over the filtered calls of the date range
    val filteredNumberCounts: StateFlow<Map<String, Int>> = combine(rangeCalls, filterState) { calls, f ->
        NumberKeyGrouping(calls.filter { matchesFilter(it, f) })
            .eachCount()
    }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            emptyMap()
        )

    /**
     * Uses the same two inputs as filteredNumberCounts, so both recompute whenever the range's
     * calls or any filter change. The filtering runs on Dispatchers.Default.
     */
    val filteredDashboardCalls: StateFlow<List<CallRecordEntity>> = combine(rangeCalls, filterState) { calls, f ->
        filterDashboardCalls(calls, f)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            emptyList()
        )

    /**
     * Built from every stored call rather than from the date range, so it does not change with the
     * dashboard range.
     */
    val recordingMatchStatus: StateFlow<RecordingMatchStatus> =
        StatusFlow(repository.allCalls)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L),
                RecordingMatchStatus())

    /**
     * Follow-up calls straight from the repository, shared with the same 5-second keep-alive as
     * the other flows.
     */
    val followUpCalls: StateFlow<List<CallRecordEntity>> = repository.followUpCalls.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList()
    )

    // --- Web account + WebView surface ---
    val webAccount: StateFlow<WebAccount> = webSession.account
    /**
     * Read from the session store. setUploadOnMobileData writes back to it, and this flow reflects
     * the change.
     */
    val uploadOnMobileData: StateFlow<Boolean> = webSession.uploadOnMobileData

    /**
     * Busy guard for sign-in, registration and the connection test: each returns at once while it
     * is true. Logout also sets it.
     */
    internal val _isWebBusy = MutableStateFlow(false)
    val isWebBusy: StateFlow<Boolean> = _isWebBusy.asStateFlow()

    /**
     * Web error text. clearWebMessages empties it together with the test result.
     */
    internal val _webError = MutableStateFlow<String?>(null)
    val webError: StateFlow<String?> = _webError.asStateFlow()

    /**
     * Web connection-test or notice text, shown where connection results appear.
     */
    internal val _webTestResult = MutableStateFlow<String?>(null)
    val webTestResult: StateFlow<String?> = _webTestResult.asStateFlow()

    /**
     * The number of calls still waiting to go up to the web. It reads 0 until the repository's
     * first value arrives.
     */
    val pendingWebSyncCount: StateFlow<Int> = repository.pendingWebSyncCount.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000L), 0
    )

    /**
     * The page the in-app web view shows. openWebView replaces it before switching screens.
     */
    private val _currentWebViewUrl = MutableStateFlow("https://app.webportal.example/")
    val currentWebViewUrl: StateFlow<String> = _currentWebViewUrl.asStateFlow()

    /**
     * Call counts per custom tab. removeCustomTab looks a tab up here by its lowercased name.
     */
    val tabCallCounts: StateFlow<Map<String, Int>> = repository.tabCallCounts.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyMap()
    )

    /**
     * The server's account-verification details. They are refreshed from the profile request, the
     * profile save, e-mail verification and the missed-call check.
     */
    internal val _verifyInfo = MutableStateFlow<WebApi.VerifyInfo?>(null)
    val verifyInfo: StateFlow<WebApi.VerifyInfo?> = _verifyInfo.asStateFlow()

    /**
     * The phase of the missed-call verification, which startMissedCallVerification moves through
     * its steps.
     */
    private val _verifyState = MutableStateFlow<VerifyState>(VerifyState.Idle)
    val verifyState: StateFlow<VerifyState> = _verifyState.asStateFlow()

    /**
     * Set by verifyLater. This class never clears it.
     */
    private val _verifyLater = MutableStateFlow(false)
    val verifyLater: StateFlow<Boolean> = _verifyLater.asStateFlow()

    /**
     * Whether the mobile-verification screen is open.
     */
    private val _verifyOpen = MutableStateFlow(false)
    val verifyOpen: StateFlow<Boolean> = _verifyOpen.asStateFlow()

    /**
     * The last update found. It stays null when the last successful check found none, and
     * dismissUpdate clears it.
     */
    private val _updateAvailable = MutableStateFlow<AppUpdate.Result.Available?>(null)
    val updateAvailable: StateFlow<AppUpdate.Result.Available?> = _updateAvailable.asStateFlow()

    /**
     * True while an update check runs. checkForUpdate ignores calls while it is set.
     */
    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    /**
     * Holds UPDATE_NOTE_LATEST after an up-to-date result, the reason after a failure, and null
     * when an update is available.
     */
    private val _updateCheckNote = MutableStateFlow<String?>(null)
    val updateCheckNote: StateFlow<String?> = _updateCheckNote.asStateFlow()

    /**
     * Analysis progress keyed by call id. setProgress assigns a new map each time instead of
     * changing this one, because a StateFlow only emits when the new value is unequal to the old
     * one.
     */
    private val _analysisProgress = MutableStateFlow<Map<Long, AnalysisProgress>>(emptyMap())
    val analysisProgress: StateFlow<Map<Long, AnalysisProgress>> = _analysisProgress.asStateFlow()

    // A remembered login signs in from here, once every state flow that sign-in writes is set up.
    init {
        autoSignInIfRemembered()
    }

    /**
     * Checks run cheapest first: the exact number, then the tab, then the text query, then the
     * category and measure rules. For example, the query "pun" keeps a call whose location is
     * "Pune" even when its name and number don't contain it.
     */
    private fun matchesFilter(call: CallRecordEntity, f: FilterState): Boolean {
        // Compared with plain equality, so the same number written with different spacing or
        // prefix does not match.
        if (f.numberFilter != null && call.phoneNumber != f.numberFilter) {
            return false
        }
        if (f.tabFilter != null && !call.customTab.equals(f.tabFilter, ignoreCase = true)) {
            return false
        }
        val matchesQuery = f.query.isBlank() ||
            call.callerName.contains(f.query, ignoreCase = true) ||
            call.clientName.contains(f.query, ignoreCase = true) ||
            call.phoneNumber.contains(f.query, ignoreCase = true) ||
            call.location.contains(f.query, ignoreCase = true) ||
            call.productService.contains(f.query, ignoreCase = true) ||
            call.summary.contains(f.query, ignoreCase = true)
        // All three tests must pass. The category and measure rules belong to their own types.
        return f.category.matches(call) && f.measure.matches(call) && matchesQuery
    }

    /**
     * Clears both web message slots. Sign-in, registration and the connection test call it before
     * they start.
     */
    fun clearWebMessages() {
        _webError.value = null
        _webTestResult.value = null
    }

    /**
     * Returns at once while another web action is busy. It sets the flag and clears old messages
     * on the calling thread before the IO work starts, so a second tap is refused straight away.
     */
    fun signInToWeb(serverAddress: String, email: String, password: String, rememberPassword: Boolean = true) {
        if (_isWebBusy.value) return
        _isWebBusy.value = true
        clearWebMessages()
        viewModelScope.launch(Dispatchers.IO) {
            // Read before the login call, which can replace the session's account, so a change of
            // user can be detected afterwards.
            val previousUserId = webSession.account.value.userId
            when (val result = webApi.login(serverAddress, email, password, deviceLabel())) {
                is WebApi.Result.Success -> {
                    val account = result.value.account
                    // Another user signed in on this device: the old sync state no longer applies
                    if (previousUserId != 0 && previousUserId != account.userId) {
                        // A userId of 0 counts as no earlier account. A first sign-in therefore
                        // keeps the existing sync state, and only a change between two real ids
                        // resets it.
                        repository.resetWebSyncState()
                    }
                    // Called before the state update, so the name is filled in by the time the UI
                    // sees the signed-in account.
                    fillBlankProfileFrom(account)
                    // The login is stored only after the server accepts it, so a wrong password is
                    // never kept.
                    webSession.rememberLogin(email, password, rememberPassword)
                    withContext(Dispatchers.Main) {
                        // State flows read by the UI are updated on the main thread, while the
                        // network call stays on IO.
                        SignInSuccessUpdate(this@CallViewModel, account).execute()
                    }
                    // The background web sync is scheduled, then an upload starts at once rather
                    // than waiting for the worker's first run.
                    WebSyncWorker.schedule(getApplication<Application>())
                    pushToWeb()
                }
                is WebApi.Result.SignedOut -> withContext(Dispatchers.Main) {
                    SignedOutUpdate(this@CallViewModel).execute()
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    SignInFailureUpdate(this@CallViewModel, result).execute()
                }
            }
        }
    }

    /**
     * Follows the same busy guard and thread switches as signInToWeb. Unlike a sign-in, success
     * overwrites the profile's name, company, mobile and primary e-mail with what the user typed.
     */
    fun registerUser(
        serverAddress: String,
        name: String,
        company: String,
        mobile: String,
        email: String,
        password: String
    ) {
        if (_isWebBusy.value) return
        _isWebBusy.value = true
        clearWebMessages()
        viewModelScope.launch(Dispatchers.IO) {
            // A SignedOut answer to a registration is treated as an error rather than a failure
            // with a server message.
            when (val result = webApi.register(serverAddress, name, company, mobile, email, password)) {
                is WebApi.Result.Success -> {
                    val account = result.value.account
                    userProfileRepository.saveProfile(
                        userProfile.value.copy(
                            userName = name,
                            companyName = company,
                            mobileNumber = mobile,
                            primaryEmail = email
                        )
                    )
                    withContext(Dispatchers.Main) {
                        AccountCreatedStatus(this@CallViewModel, account).update()
                    }
                    WebSyncWorker.schedule(getApplication<Application>())
                    pushToWeb()
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    RegisterFailureStatus(this@CallViewModel, result).update()
                }
                is WebApi.Result.SignedOut -> withContext(Dispatchers.Main) {
                    RegisterErrorStatus(this@CallViewModel).update()
                }
            }
        }
    }

    /**
     * This neither checks nor sets isWebBusy, so it can run during a sign-in. onResult gets the
     * server's answer on success and null otherwise.
     */
    fun sendOtp(serverAddress: String, email: String, onResult: (String?) -> Unit) {
        // Every branch switches to Main before calling onResult, so the callback can update UI
        // state directly.
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = webApi.sendOtp(serverAddress, email)) {
                is WebApi.Result.Success -> withContext(Dispatchers.Main) {
                    sendOtpSuccess(result, onResult)
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    sendOtpFailure(result, onResult)
                }
                else -> withContext(Dispatchers.Main) {
                    sendOtpCompleted(onResult)
                }
            }
        }
    }

    /**
     * Returns without signing in when the session is already signed in, when auto sign-in is off
     * (logout turns it off), or when no login was saved. Otherwise it signs in to the stored base
     * address with the saved e-mail and password.
     */
    internal fun autoSignInIfRemembered() {
        if (webSession.account.value.isSignedIn) return
        if (!webSession.autoSignIn) return
        val saved = webSession.savedLogin() ?: return
        signInToWeb(
            webSession.account.value.baseUrl,
            saved.email,
            saved.password,
            rememberPassword = true
        )
    }

    /**
     * onResult is always called on the main thread, once, whichever of the three result kinds
     * comes back.
     */
    fun resetPassword(serverAddress: String, email: String, otp: String, newPass: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = webApi.resetPassword(serverAddress, email, otp, newPass)
            when (result) {
                is WebApi.Result.Success -> withContext(Dispatchers.Main) { PasswordResetSuccess(this@CallViewModel, onResult).update() }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) { PasswordResetFailure(this@CallViewModel, result, onResult).update() }
                else -> withContext(Dispatchers.Main) { PasswordResetFallback(onResult).update() }
            }
        }
    }

    // ----- Online account & whole-call upload -----


    /**
     * Shows a web page inside the app; without an address, or with a blank one,
     * the web app's home page is shown.
     */
    fun openWebView(url: String? = null) {
        // A null or blank address falls back to the home page. For example, "  " becomes null
        // through ifBlank and then webHomeUrl().
        _currentWebViewUrl.value = url?.ifBlank { null } ?: webHomeUrl()
        // Opening the web view while it is already shown keeps the original return screen instead
        // of recording the web view itself.
        if (_currentScreen.value != SCREEN_WEBVIEW) screenBeforeWebView = _currentScreen.value
        _currentScreen.value = SCREEN_WEBVIEW
    }

    /**
     * Goes back to the screen recorded when the web view opened. It starts as SCREEN_HOME.
     */
    fun closeWebView() {
        _currentScreen.value = screenBeforeWebView
    }

    /** Where the web app's home page lives. */
    fun webHomeUrl(): String = webSession.account.value.webBase.ifBlank {
        // The account's web base wins, then its API base address, then a built-in default, each
        // used only when the one before is blank.
        webSession.account.value.baseUrl.ifBlank { "https://app.phonedesk.example/" }
    }

    fun webPageUrl(page: String): String {
        val home = webHomeUrl()
        // Adds exactly one slash between home and page when home lacks one. For example, a home
        // without a trailing slash plus "calls" gives home + "/calls".
        return (if (home.endsWith("/")) home else "$home/") + page
    }

    /** Fills an empty name from the account, without ever overwriting one the user typed. */
    private fun fillBlankProfileFrom(account: WebAccount) {
        // Only a blank local name is replaced. The profile is saved only when the copy differs,
        // which avoids a write when a name is already set.
        val current = userProfile.value
        val filled = current.copy(userName = current.userName.ifBlank { account.userName })
        if (filled != current) userProfileRepository.saveProfile(filled)
    }

    /**
     * Posts a one-shot status message for the UI.
     */
    fun showMessage(message: String) {
        _statusMessage.value = message
    }

    /** A short, readable name for this phone. */
    private fun deviceLabel(): String {
        // The maker is capitalised first. For example, maker "acme" becomes "Acme", and model "X1"
        // gives "Acme X1".
        val maker = Build.MANUFACTURER.orEmpty()
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty()
        // When the model already starts with the maker, ignoring case, the model is used alone, so
        // "Acme X1" is not doubled to "Acme Acme X1". A blank maker leaves the model, or the
        // fallback when the model is blank too.
        val name = if (model.startsWith(maker, ignoreCase = true)) model
        else if (maker.isBlank()) model.ifBlank { "Android phone" }
        else "$maker $model".trim()
        // The fallback also covers a blank result from the branches above.
        return name.ifBlank { "Android phone" }
    }

    /** Shows a message where the web connection results appear. */
    fun showSignInNotice(message: String) {
        // Uses the connection-result slot, so the next clearWebMessages removes it.
        _webTestResult.value = message
    }

    /**
     * Returns the stored login, or null when none was saved.
     */
    fun savedWebLogin(): WebSessionStore.SavedLogin? = webSession.savedLogin()

    /** The e-mail that was used last. */
    fun savedLoginEmail(): String = webSession.lastEmail()

    /**
     * Empty when no login was saved, so a sign-in form can use it directly.
     */
    fun savedLoginPassword(): String = webSession.savedLogin()?.password.orEmpty()

    /**
     * Guarded by the same busy flag as sign-in. When signed in, it times a ping with the live
     * session; otherwise it only checks that the given or stored address answers.
     */
    fun testWebConnection(serverAddress: String? = null) {
        if (_isWebBusy.value) return
        _isWebBusy.value = true
        clearWebMessages()
        viewModelScope.launch(Dispatchers.IO) {
            val message = when {
                // Signed in: ping the server with the live session and time the answer.
                webSession.account.value.isSignedIn -> {
                    val started = System.currentTimeMillis()
                    when (val result = webApi.ping()) {
                        is WebApi.Result.Success -> {
                            val ms = System.currentTimeMillis() - started
                            // Under a second it shows whole milliseconds, such as "850 ms".
                            // Otherwise it shows seconds to one decimal, where 1234 ms gives "1.2
                            // s". Locale.US keeps the decimal point a dot.
                            val took = if (ms < 1_000L) "$ms ms" else String.format(Locale.US, "%.1f s", ms / 1000.0)
                            "✓ Connected to PhoneDesk server (answered in $took)"
                        }
                        is WebApi.Result.Failure -> result.message
                        is WebApi.Result.SignedOut -> {
                            // The signed-out state is applied on the main thread before the
                            // message is returned for display.
                            withContext(Dispatchers.Main) { WebTestSignedOut(this@CallViewModel)() }
                            "This phone has been signed out. Sign in again."
                        }
                    }
                }
                // Not signed in: check that the address answers.
                else -> {
                    // Without an address argument, the stored account's base address is probed.
                    val target = serverAddress ?: webSession.account.value.baseUrl
                    when (val result = webApi.probe(target)) {
                        is WebApi.Result.Success -> "The address answered. Now sign in."
                        is WebApi.Result.Failure -> result.message
                        is WebApi.Result.SignedOut -> "The address answered. Now sign in."
                    }
                }
            }
            // Whichever branch ran, its message is published on the main thread.
            withContext(Dispatchers.Main) { WebTestResultUpdate(this@CallViewModel, message)() }
        }
    }

    /** Uploads the saved calls to the web in the background. */
    fun pushToWeb(announce: Boolean = false) {
        // Returns silently when not signed in, so the many callers after an edit can call it
        // without checking first.
        if (!webSession.account.value.isSignedIn) return
        viewModelScope.launch(Dispatchers.IO) {
            // The repository does the upload. Its result and the announce flag decide what status
            // is shown.
            val result = repository.pushToWeb(getApplication())
            withContext(Dispatchers.Main) { PushToWebStatus(result, this@CallViewModel, announce).update() }
        }
    }

    /**
     * Writes through to the session store; the uploadOnMobileData flow reflects the change.
     */
    fun setUploadOnMobileData(allowed: Boolean) {
        webSession.setUploadOnMobileData(allowed)
    }

    /**
     * The session store records that the password notice was dismissed.
     */
    fun dismissPasswordNotice() {
        webSession.dismissPasswordNotice()
    }

    /** Where this call opens on the web. */
    fun webUrlForCall(call: CallRecordEntity): String {
        // The same fallback chain as webHomeUrl: web base, then API base, then the built-in
        // default.
        val web = webSession.account.value.webBase.ifBlank {
            webSession.account.value.baseUrl
        }.ifBlank { "https://app.phonedesk.example/" }
        val base = if (web.endsWith("/")) web else "$web/"
        // The call's web id goes through Uri.encode, so characters such as "&" or "/" cannot break
        // the query string.
        return base + "open.php?c=" + Uri.encode(call.webCallId())
    }

    /**
     * Auto sign-in is turned off first and on the calling thread, so autoSignInIfRemembered cannot
     * sign back in while logout runs. The server logout, worker cancel and keep-alive stop follow
     * on IO, and the local reset runs last on Main.
     */
    fun logout() {
        webSession.setAutoSignIn(false)
        _isWebBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            webApi.logout()
            WebSyncWorker.cancel(getApplication<Application>())
            KeepAliveService.stop(getApplication<Application>())
            withContext(Dispatchers.Main) { resetAfterLogout() }
        }
    }

    /**
     * rangeCalls re-queries for the new range.
     */
    fun setDateFilterRange(range: DateFilterRange) {
        _selectedDateRange.value = range
    }

    fun setDashboardCategoryFilter(category: CallFilterCategory) {
        _dashboardCategoryFilter.value = category
    }

    /**
     * Null removes the number filter.
     */
    fun setNumberFilter(phoneNumber: String?) {
        _selectedNumberFilter.value = phoneNumber
    }

    /**
     * Moves straight to the given screen without recording a return screen, unlike the detail,
     * filtered and web-view openers.
     */
    fun navigateTo(screenIndex: Int) {
        _currentScreen.value = screenIndex
    }

    /**
     * A null call only clears the selection and leaves the screen as it is. A non-null call opens
     * detail and remembers where to return, unless detail is already shown.
     */
    fun selectCall(call: CallRecordEntity?) {
        _selectedCall.value = call
        if (call != null) {
            if (_currentScreen.value != SCREEN_DETAIL) {
                screenBeforeDetail = _currentScreen.value
            }
            _currentScreen.value = SCREEN_DETAIL
        }
    }

    /**
     * Clears the selection and returns to the screen recorded when detail opened.
     */
    fun closeCallDetail() {
        _selectedCall.value = null
        _currentScreen.value = screenBeforeDetail
    }

    /**
     * Every filter is set from the arguments, so values left over from an earlier visit are
     * overwritten. The search query is left as it was.
     */
    fun openFilteredCalls(
        category: CallFilterCategory,
        phoneNumber: String? = null,
        customTab: String? = null,
        uniqueOnly: Boolean = false,
        measure: CallMeasure = CallMeasure.ALL,
    ) {
        // The return screen is recorded only when arriving from another screen.
        if (_currentScreen.value != SCREEN_FILTERED) {
            screenBeforeFiltered = _currentScreen.value
        }
        _selectedNumberFilter.value = phoneNumber
        _dashboardTabFilter.value = customTab
        _dashboardCategoryFilter.value = category
        _uniqueOnly.value = uniqueOnly
        _measure.value = measure
        _currentScreen.value = SCREEN_FILTERED
    }

    /**
     * Resets the number, tab, category and unique-only filters. The measure keeps its last value,
     * and openFilteredCalls sets it again on each visit.
     */
    fun closeFilteredCalls() {
        _selectedNumberFilter.value = null
        _dashboardTabFilter.value = null
        _dashboardCategoryFilter.value = CallFilterCategory.ALL
        _uniqueOnly.value = false
        _currentScreen.value = screenBeforeFiltered
    }

    /**
     * System BACK handler. Returns true when it consumed the press (we
     * stayed in the app, stepping back a layer or to Dashboard); false
     * means the back stack is empty — Dashboard at top level — so the
     * caller leaves the app.
     */
    fun goBack(): Boolean = when (_currentScreen.value) {
        // Detail and the filtered list each return to their recorded previous screen.
        SCREEN_DETAIL -> {
            closeCallDetail()
            true
        }
        SCREEN_FILTERED -> {
            closeFilteredCalls()
            true
        }
        // SCREEN_HOME has the same value as SCREEN_DASHBOARD, so back on the home screen also
        // reports false and the caller leaves the app.
        SCREEN_DASHBOARD -> {
            false
        }
        // Permissions returns to Settings, not to Dashboard.
        SCREEN_PERMISSIONS -> {
            navigateTo(SCREEN_SETTINGS)
            true
        }
        // Returns to the screen recorded when the web view opened.
        SCREEN_WEBVIEW -> {
            closeWebView()
            true
        }
        else -> {
            // Any other section goes back to Dashboard.
            navigateTo(SCREEN_DASHBOARD)
            // Follow-ups and Settings arrive here and go to the dashboard.
            true
        }
    }

    /**
     * The contact takes the trimmed client name, or the phone number when the name is blank.
     */
    fun saveCallerToContacts(call: CallRecordEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            val name = call.clientName.trim().ifBlank { call.phoneNumber }
            when (val r = ContactSaver.save(ctx, name, call.phoneNumber)) {
                is ContactSaver.SaveResult.Saved -> {
                    // Refresh names now so the row shows the saved name immediately.
                    repository.refreshContactNames(ctx)
                    // The call is re-read after the name refresh, so the result handler gets the
                    // row with its new contact name.
                    val updated = repository.getCallById(call.id)
                    withContext(Dispatchers.Main) {
                        saveCallerToContactsSaved(call, updated, name, r)
                    }
                }
                is ContactSaver.SaveResult.NoPermission ->
                    withContext(Dispatchers.Main) {
                        saveCallerToContactsDenied()
                    }
                is ContactSaver.SaveResult.Failed ->
                    withContext(Dispatchers.Main) {
                        saveCallerToContactsFailed(r)
                    }
            }
        }
    }

    /**
     * The number is marked as user-tagged before the temperature is written, so the following push
     * carries the tag.
     */
    fun setLeadTemperature(callId: Long, temperature: LeadTemperature) {
        viewModelScope.launch(Dispatchers.IO) {
            // Remember the number app-side so the re-push below carries its tag.
            repository.getCallById(callId)?.let { call ->
                userTags.mark(call.phoneNumber)
            }
            repository.setLeadTemperature(callId, temperature)
            // Re-read after the write, so the status handler gets the stored values.
            val updated = repository.getCallById(callId)
            withContext(Dispatchers.Main) {
                setLeadTemperatureStatus(callId, updated, temperature)
            }
            // Re-push so the web side stays current.
            pushToWeb()
        }
    }

    /**
     * Looks the call up first. When no call has that id, nothing changes and no message is shown.
     */
    fun markCallAsPersonal(callId: Long, isPersonal: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val call = repository.getCallById(callId)
            if (call != null) {
                // Remember the number as user-tagged before updating its calls.
                userTags.mark(call.phoneNumber)
                // Mark ALL calls from this number as personal/business, not just this specific call
                repository.setPersonalForNumber(call.phoneNumber, isPersonal)
                // Reload the updated call
                val updatedCall = repository.getCallById(callId)
                // If the reload returns null, the call as read before is shown rather than nothing.
                withContext(Dispatchers.Main) {
                    // Gets both the reloaded call and the call as read before the change.
                    applyPersonalMark(callId, updatedCall ?: call, call, isPersonal)
                }
                // Mirror the change to the web portal.
                pushToWeb()
            }
        }
    }

    /**
     * Changes every call from the number. Unlike markCallAsPersonal, it does not mark the number
     * in the user-tag store first.
     */
    fun markNumberAsPersonal(phoneNumber: String, isPersonal: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.setPersonalForNumber(phoneNumber, isPersonal)
            withContext(Dispatchers.Main) {
                MarkNumberAsPersonalStatus(this@CallViewModel, isPersonal).update()
            }
            pushToWeb()
        }
    }

    /**
     * Feeds filterState, so both dashboard flows recompute.
     */
    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Trims the name and ignores a blank one. It does no duplicate check; createTabAndApply is the
     * path that reuses an existing spelling.
     */
    fun addCustomTab(name: String) {
        val clean = name.trim()
        if (clean.isBlank()) return
        userProfileRepository.addCustomTab(clean)
        _statusMessage.value = "Tab \"$clean\" added"
    }

    /**
     * Delete a custom tab -- but only if no calls use it. A tag with calls on it stays,
     * and the status message says what to do.
     */
    fun removeCustomTab(name: String) {
        // How many calls still carry this tag.
        val n = tabCallCounts.value[name.lowercase()] ?: 0
        // The count is pluralised: n = 1 gives "1 call" and n = 3 gives "3 calls". The tab is kept
        // and nothing is launched.
        if (n > 0) {
            _statusMessage.value = "\"$name\" has $n call${if (n == 1) "" else "s"}. " +
                "Move them to another tag first, then delete it."
            return
        }
        // Clear the tag from stored calls before removing the tab.
        viewModelScope.launch(Dispatchers.IO) {
            // Runs only when the count read above was zero, then reports and pushes the change to
            // the web.
            repository.clearCustomTab(name)
            withContext(Dispatchers.Main) {
                RemoveCustomTabStatus(this@CallViewModel, name).update()
            }
            pushToWeb()
        }
    }


    /**
     * How many calls a number has right now.
     */
    suspend fun countCallsForNumber(phoneNumber: String): Int =
        repository.countCallsForNumber(phoneNumber)

    /**
     * The number is marked as user-tagged before the tab changes. The reloaded call goes to the
     * status handler, then the change is pushed.
     */
    fun setCustomTab(callId: Long, tab: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Mark the call's number as user-tagged before changing the call's tab.
            repository.getCallById(callId)?.let { userTags.mark(it.phoneNumber) }
            repository.setCustomTab(callId, tab)
            val updatedCall = repository.getCallById(callId)
            withContext(Dispatchers.Main) {
                setCustomTabStatus(callId, updatedCall, tab)
            }
            pushToWeb()
        }
    }
    
    /**
     * Adds a custom tab unless one already matches case-insensitively, then tags ONE call with it.
     */
    fun createTabAndApply(callId: Long, name: String) {
        // Line breaks become spaces so a tab name stays on one line. For example, "Hot\nLead"
        // becomes "Hot Lead".
        val clean = name.trim().replace('\n', ' ')
        if (clean.isBlank()) return
        // Reuse an existing tab's stored spelling, matched case-insensitively.
        val existing = userProfile.value.customTabs
            .firstOrNull { it.equals(clean, ignoreCase = true) }
        // When "hot lead" already exists as "Hot Lead", no tab is added and the call gets the
        // stored spelling "Hot Lead".
        if (existing == null) addCustomTab(clean)
        setCustomTab(callId, existing ?: clean)
    }

    /**
     * Does nothing when signed out. A failed or signed-out answer is ignored without a message.
     */
    fun refreshVerifyInfo() {
        if (!webSession.account.value.isSignedIn) return
        viewModelScope.launch(Dispatchers.IO) {
            when (val r = webApi.profile()) {
                is WebApi.Result.Success -> {
                    withContext(Dispatchers.Main) {
                        VerifyInfoRefresh(this@CallViewModel, r).update()
                    }
                    // Align the local profile with the server's.
                    matchProfileToServer(r.value)
                }
                else -> Unit
            }
        }
    }

    /**
     * Align the local profile with the server's contacts, and push back this
     * phone's valid mobile and secondary email when the server has none.
     */
    private fun matchProfileToServer(server: WebApi.VerifyInfo) {
        // Each save re-reads userProfile.value rather than copying the snapshot, so the e-mail
        // saved just before is kept when the secondary e-mail is saved after it.
        var local = userProfile.value
        // A non-blank server e-mail replaces the local primary e-mail whenever they differ,
        // ignoring case.
        if (!server.email.isBlank() && !server.email.equals(local.primaryEmail, ignoreCase = true)) {
            userProfileRepository.saveProfile(userProfile.value.copy(primaryEmail = server.email))
        }
        // The local mobile is offered only when the server has none and the local one passes
        // isValidMobileNumber. Otherwise this is null.
        val knownMobile = local.mobileNumber.takeIf { server.mobile.isBlank() && isValidMobileNumber(it) }
        // The local secondary e-mail is offered only when the server has none and this phone has
        // one.
        val knownSecondary = local.secondaryEmail.takeIf { server.email2.isBlank() && it.isNotBlank() }
        // Adopt the server's secondary email locally when this phone has none.
        if (server.email2.isNotBlank() && local.secondaryEmail.isBlank()) {
            userProfileRepository.saveProfile(userProfile.value.copy(secondaryEmail = server.email2))
        }
        // The server is called only when there is something to offer. A successful answer replaces
        // the verification details.
        if (knownMobile != null || knownSecondary != null) {
            val result = webApi.saveProfile(mobile = knownMobile, email2 = knownSecondary)
            if (result is WebApi.Result.Success) {
                _verifyInfo.value = result.value
            }
        }
    }

    // Accepts 10 digits, optionally prefixed with the 91 country code.
    private fun isValidMobileNumber(raw: String): Boolean {
        // Keeps digits only. For example, "+91 98765 43210" gives "919876543210", which has 12
        // digits starting with 91, so it becomes "9876543210" and passes. "098765 43210" has 11
        // digits and fails.
        var digits = raw.filter { it.isDigit() }
        if (digits.length == 12 && digits.startsWith("91")) {
            digits = digits.drop(2)
        }
        return digits.length == 10
    }

    /**
     * The profile is always saved locally first. The server is called only when at least one of
     * the name, mobile or second e-mail arguments is given, and null arguments are passed through
     * as null.
     */
    fun updateProfileField(
        profile: UserProfile,
        name: String? = null,
        mobile: String? = null,
        email2: String? = null,
    ) {
        userProfileRepository.saveProfile(profile)
        if (name == null && mobile == null && email2 == null) {
            _statusMessage.value = "Saved"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = webApi.saveProfile(name, mobile, email2)
            withContext(Dispatchers.Main) {
                ProfileSaveStatus(result, this@CallViewModel)()
            }
        }
    }

    /**
     * Sends the request for the e-mail picked by which. On success, the returned details are
     * stored before the status handler runs.
     */
    fun sendEmailVerification(which: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = webApi.sendEmailVerification(which)
            withContext(Dispatchers.Main) {
                if (result is WebApi.Result.Success) _verifyInfo.value = result.value
                sendEmailVerificationStatus(result)
            }
        }
    }

    /** Open the mobile-verification screen. */
    fun openMobileVerification() {
        // Resets the state so a finished or failed attempt is not shown when the screen reopens.
        _verifyState.value = VerifyState.Idle
        _verifyOpen.value = true
    }

    /**
     * Closes the screen, stops a running verification and resets its state.
     */
    fun verifyLater() {
        _verifyLater.value = true
        _verifyOpen.value = false
        verifyJob?.cancel()
        _verifyState.value = VerifyState.Idle
    }

    /**
     * Marks the known details as verified locally. When no details were loaded, the value stays
     * null.
     */
    fun finishVerification() {
        _verifyInfo.value = _verifyInfo.value?.copy(verified = true)
        _verifyState.value = VerifyState.Idle
        _verifyOpen.value = false
    }

    /**
     * Run the missed-call verification: call the verification number, hang up
     * after 5s where allowed, then poll the server until it reports the mobile
     * as verified or 10 minutes pass.
     */
    fun startMissedCallVerification() {
        // Cancelled first so only one verification loop runs at a time.
        verifyJob?.cancel()
        // Runs on the view model's main-thread scope and switches to IO only for the network
        // steps, so state writes happen on Main.
        verifyJob = viewModelScope.launch {
            val app = getApplication<Application>()
            _verifyState.value = VerifyState.Calling

            // 1. Get the verification number and this phone's mobile from the web.
            val start = withContext(Dispatchers.IO) { VerifyStartCall(this@CallViewModel)() }
            // Both a failed request and a missing verification number end the attempt. The
            // server's message is used when there is one, and a fixed hint otherwise.
            val info = (start as? WebApi.Result.Success)?.value
            if (info == null || info.verifyNumber.isBlank()) {
                _verifyState.value = VerifyState.Failed(
                    (start as? WebApi.Result.Failure)?.message
                        ?: "Verification is not set up yet. Ask your admin.",
                )
                return@launch
            }
            // An account that is already verified skips the call entirely.
            if (info.verified) {   // already verified - nothing to do
                _verifyInfo.value = info
                _verifyState.value = VerifyState.Verified
                return@launch
            }

            // 2. Record the attempt, then start the call.
            VerificationCalls.recordAttempt(app, info.verifyNumber)
            // runCatching turns any error from startActivity, such as a missing CALL_PHONE
            // permission or no dialler, into a failed state instead of a crash.
            val dialed = runCatching {
                // FLAG_ACTIVITY_NEW_TASK is needed because an activity is started from the
                // application context rather than from an activity.
                app.startActivity(
                    Intent(Intent.ACTION_CALL, Uri.parse("tel:${info.verifyNumber}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.isSuccess
            if (!dialed) {
                _verifyState.value = VerifyState.Failed(
                    "Could not start the call. Allow CallAssist to make phone calls and try again.",
                )
                return@launch
            }

            // 3. Wait 5s, then hang up locally if the permission allows it.
            delay(5000)
            // True only on Android P or later, with ANSWER_PHONE_CALLS granted, when endCall
            // reports success. Any exception counts as false, and Checking receives the negation.
            val hungUp = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ANSWER_PHONE_CALLS) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    (app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).endCall()
                } else false
            }.getOrDefault(false)
            // Pushed after the call so the server has the latest calls while the status is polled.
            pushToWeb()

            // 4. Poll the verification status every 15s for up to 10 minutes.
            val deadline = System.currentTimeMillis() + 600_000L
            // Each round waits 15 s plus the request time, so the 10-minute window allows at most
            // 40 checks.
            while (System.currentTimeMillis() < deadline) {
                // The first round shows 600 seconds. Integer division drops the partial second.
                val secondsLeft = ((deadline - System.currentTimeMillis()) / 1000).toInt()
                _verifyState.value = VerifyState.Checking(secondsLeft, !hungUp)
                val check = withContext(Dispatchers.IO) { VerifyStatusCheck(this@CallViewModel)() }
                // Only a successful answer that reports verified ends the loop early. Failures and
                // signed-out answers just wait for the next round.
                if (check is WebApi.Result.Success && check.value.verified) {
                    _verifyInfo.value = check.value
                    _verifyState.value = VerifyState.Verified
                    pushToWeb()
                    return@launch
                }
                delay(15_000)
            }
            // Reached only after the deadline passes without a verified answer.
            _verifyState.value = VerifyState.Failed(
                "Not verified. Make sure you call from the SIM with number ${info.mobile}.",
            )
        }
    }

    // ------------------ Advanced / Global Actions ------------------

    fun clearStatusMessage() {
        _statusMessage.value = null
    }

    // ------------------ Onboarding ------------------

    /** Permissions onboarding finished — records consent and starts a recent-calls sync. */
    fun completePermissionsOnboarding() {
        // Consent is stored and the flow updated before the recent-calls sync starts. That sync
        // returns at once if another sync is already running.
        userProfileRepository.setConsentGranted(true)
        _hasSeenPermissionsScreen.value = true
        syncCalls(SyncScope.RECENT)
    }

    /** Saves the phone brand override. */
    fun setPhoneBrand(key: String) {
        // Replaces only the brand key in the current profile.
        userProfileRepository.saveProfile(userProfile.value.copy(phoneBrand = key))
    }

    /** User dismissed the in-app tip. */
    fun dismissTip() {
        userProfileRepository.setTipDismissed(true)
    }

    /** Saves the profile and re-schedules (or cancels) the daily briefing to match. */
    fun saveProfile(profile: UserProfile) {
        // Saves, then schedules or cancels the briefing so the worker follows the new setting.
        userProfileRepository.saveProfile(profile)
        applyBriefingSchedule(profile.dailyBriefingEnabled)
        _statusMessage.value = "Saved"
    }

    /** true → schedule the daily briefing; false → cancel it. */
    private fun applyBriefingSchedule(enabled: Boolean) {
        // Also called from the first init block, so the worker matches the stored setting every
        // time the view model is built.
        val app = getApplication<Application>()
        if (enabled) DailyBriefingWorker.schedule(app) else DailyBriefingWorker.cancel(app)
    }

    /**
     * Builds yesterday's calling summary off the main thread, then hands it
     * over on the main thread.
     */
    fun shareYesterdaySummary() {
        viewModelScope.launch(Dispatchers.IO) {
            // Yesterday's bounds and calls are read off the main thread.
            val (start, end) = DailyBriefing.yesterdayBounds()
            val calls = repository.getCallsBetweenOnce(start, end)
            val briefing = DailyBriefing.build(calls, start)
            withContext(Dispatchers.Main) {
                // Resolves to the overload that takes a briefing, which hands it over on the main
                // thread.
                shareYesterdaySummary(briefing)
            }
        }
    }

    // ------------------ Sharing and in-app update ------------------

    /** "Share / Send app via…" — shares this device's installed APK via the share sheet. */
    fun shareApk() {
        val app = getApplication<Application>()
        // A non-null blocker message stops the share and is shown as the status.
        AppDistribution.apkShareBlocker(app)?.let { _statusMessage.value = it; return }
        if (!AppDistribution.shareApk(app)) {
            _statusMessage.value = "Could not prepare the app file for sharing"
        }
    }

    /** "Email app" — emails this device's installed APK from this device's own mail app. */
    fun emailApk() {
        // Uses the same blocker check as shareApk before trying the mail app.
        val app = getApplication<Application>()
        AppDistribution.apkShareBlocker(app)?.let { _statusMessage.value = it; return }
        if (!AppDistribution.emailApk(app)) {
            _statusMessage.value = "No email app found to send the file with"
        }
    }

    /**
     * Checks for an available update. Ignored while a check is already running.
     * The result is always recorded; [quiet] only suppresses the status message.
     */
    fun checkForUpdate(quiet: Boolean = false) {
        // The busy flag is set before launching, so a second request made before the coroutine
        // runs is ignored.
        if (_isCheckingUpdate.value) return
        _isCheckingUpdate.value = true
        // Runs on the view model's main-thread scope and waits for AppUpdate.check.
        viewModelScope.launch {
            val result = AppUpdate.check(getApplication())
            // Cleared before the result is handled, so a later check can start as soon as this one
            // answers.
            _isCheckingUpdate.value = false
            when (result) {
                is AppUpdate.Result.Available -> {
                    // A found update clears any earlier note.
                    _updateAvailable.value = result
                    _updateCheckNote.value = null
                }
                is AppUpdate.Result.UpToDate -> {
                    _updateAvailable.value = null
                    _updateCheckNote.value = UPDATE_NOTE_LATEST
                    if (!quiet) _statusMessage.value = "You have the latest version (${result.installed})"
                }
                is AppUpdate.Result.Failed -> {
                    // Show the failure reason instead of nothing.
                    _updateCheckNote.value = result.reason
                    if (!quiet) _statusMessage.value = result.reason
                }
            }
        }
    }

    /** Hides the available update until a later check finds it again. */
    fun dismissUpdate() {
        // Clears only the stored result. The next check that finds an update sets it again.
        _updateAvailable.value = null
    }

    /** Opens the update's download link. */
    fun downloadUpdate(apkUrl: String) {
        // AppDistribution reports whether the link could be opened; a false result shows the
        // message.
        if (!AppDistribution.openUrl(getApplication(), apkUrl)) {
            _statusMessage.value = "Could not open the download link"
        }
    }

    /** "Share download link" — shares the manual-download link via the share sheet. */
    fun shareDownloadLink() {
        // A false result from AppDistribution shows the status message.
        if (!AppDistribution.shareDownloadLink(getApplication())) {
            _statusMessage.value = "Nothing installed to share the link with"
        }
    }

    // ------------------ Recording folder (SAF) ------------------

    /** Saves the picked call recordings folder, then syncs recordings. */
    fun setRecordingFolder(uri: Uri, folderName: String) {
        // The folder is stored as its URI string. The recording search that follows returns at
        // once if a sync is already running, so the folder is then searched only on the next sync.
        val uriStr = uri.toString()
        userProfileRepository.setRecordingFolder(uriStr, folderName)
        _statusMessage.value = "Call recording folder set: $folderName"
        syncRecordings()
    }

    // Finds the NEWEST call-recording file the phone shows, straight from MediaStore audio,
    // with no folder picked. A match is a name containing "call", or a name with a digit
    // ending in ".m4a". Returns a friendly line, or null if nothing is found or the query fails.
    private fun newestPhoneRecording(): String? {
        // Rows come sorted by DATE_MODIFIED descending, so the first name that matches is the
        // newest. Any exception, and a null cursor, give null.
        return try {
            val resolver = getApplication<Application>().contentResolver
            val projection = arrayOf(MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE)
            resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Columns are read by position in projection order: 0 is the name, 1 the
                    // modified time and 2 the size. A null name becomes empty and never matches.
                    val name = cursor.getString(0) ?: ""
                    val lower = name.lowercase(Locale.ROOT)
                    if (lower.startsWith("call") || lower.contains("call") || (name.any { it.isDigit() } && lower.endsWith(".m4a"))) {
                        // DATE_MODIFIED is in seconds, so it is multiplied by 1000 for Date.
                        val whenTxt = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(cursor.getLong(1) * 1000L))
                        // Size in whole KB by integer division. For example, 153600 bytes shows as
                        // 150 KB.
                        return "Found: $name (${whenTxt}, ${cursor.getLong(2) / 1024} KB)"
                    }
                }
                null
            }
        } catch (_: Exception) { null }
    }

    // Test: locate the last call recording. Two modes:
    //   1) Folder picked → show the newest file in that folder; if the folder is empty or
    //      unreadable, fall back to the phone's MediaStore.
    //   2) No folder picked → search the phone's MediaStore directly.
    fun testFindLastRecording(onResult: (String) -> Unit) {
        // Runs on IO and always calls onResult once, on the main thread, through one of the two
        // report helpers.
        viewModelScope.launch(Dispatchers.IO) {
            val savedUri = userProfile.value.recordingFolderUri
            // Null and blank both count as no folder picked.
            if (savedUri.isNullOrBlank()) {
                // No folder picked → find a recording straight from MediaStore.
                val line = newestPhoneRecording()
                withContext(Dispatchers.Main) { PhoneRecordingReport(onResult, line)() }
                return@launch
            }
            // A listing error counts as an empty folder, so it leads to the MediaStore fallback
            // too.
            val files: List<SafFileItem> = try {
                RecordingMatcher.listSafFiles(getApplication(), Uri.parse(savedUri))
            } catch (_: Exception) {
                emptyList()
            }
            // The newest file is the one with the largest lastModifiedMs. MediaStore is searched
            // only when the folder gave no file.
            val newest: SafFileItem? = files.maxByOrNull { it.lastModifiedMs }
            val fallback = if (newest == null) newestPhoneRecording() else null
            // Nothing in the folder → report what MediaStore found instead.
            withContext(Dispatchers.Main) { FolderRecordingReport(newest, onResult, fallback)() }
        }
    }


    // Imports the call log for the scope and optionally links recordings to the imported calls.
    fun syncCalls(scope: SyncScope, thenFindRecordings: Boolean = true) {
        // Returns at once if any sync is running. The busy flag and progress text are set before
        // launching, so a second tap is refused straight away.
        if (_isSyncing.value) return
        _isSyncing.value = true
        // The scope's label is lowercased into the progress text, for example "Reading call log
        // (recent)..." for a label of "Recent".
        _syncProgressText.value = "Reading call log (${scope.label.lowercase(Locale.ROOT)})..."
        syncJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // The imported count goes to the final status.
                val count = repository.importCallLogs(getApplication<Application>(), scope)
                // When recordings are skipped, the matched count is 0.
                val matched = if (thenFindRecordings) {
                    _syncProgressText.value = "Looking for call recordings..."
                    repository.matchRecordings(
                        getApplication<Application>(),
                        userProfile.value.recordingFolderUri.ifBlank { null },
                        scope
                    ) { done, total ->
                        CallSyncMatchProgress(this@CallViewModel)(done, total)
                    }
                } else {
                    0
                }
                withContext(Dispatchers.Main) {
                    // Called with the imported and matched counts.
                    CallSyncStatus(this@CallViewModel, count, matched)()
                }
                // The push runs only after a sync that did not throw.
                pushToWeb()
            } catch (e: CancellationException) {
                // This catch comes before the general one because CancellationException is itself
                // an Exception. It is rethrown so the coroutine still ends as cancelled.
                _statusMessage.value = "Sync stopped"
                throw e
            } catch (e: Exception) {
                // Any other error ends the sync with a message instead of a crash. Nothing is
                // pushed in that case.
                _statusMessage.value = "Sync error: ${e.localizedMessage ?: "Unknown error"}"
            } finally {
                // Runs on every outcome, including cancellation, so the busy flag and progress
                // text never stay set.
                _isSyncing.value = false
                _syncProgressText.value = null
            }
        }
    }

    // Looks for recordings of calls already imported.
    fun syncRecordings(scope: SyncScope = SyncScope.RECENT) {
        // Shares the busy flag with syncCalls, so the two never run together.
        if (_isSyncing.value) return
        _isSyncing.value = true
        _syncProgressText.value = "Looking for call recordings..."
        syncJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // A blank stored folder is passed as null.
                val folderUri = userProfile.value.recordingFolderUri.ifBlank { null }
                val matched = repository.matchRecordings(
                    getApplication<Application>(),
                    folderUri,
                    scope
                ) { done, total ->
                    RecordingSyncMatchProgress(this@CallViewModel)(done, total)
                }
                // Pluralised: 1 gives "Linked 1 recording" and 3 gives "Linked 3 recordings".
                _statusMessage.value = if (matched > 0) {
                    "Linked $matched recording${if (matched == 1) "" else "s"}"
                } else {
                    "No new recordings found"
                }
                pushToWeb()
            } catch (e: CancellationException) {
                _statusMessage.value = "Sync stopped"
                throw e
            } catch (e: Exception) {
                _statusMessage.value = "Recording search failed: ${e.localizedMessage ?: "Unknown error"}"
            } finally {
                _isSyncing.value = false
                _syncProgressText.value = null
            }
        }
    }

    /**
     * No analysis runs on the phone; this only sends calls to the server.
     */
    fun syncAnalysis() {
        sendForServerAnalysis()
    }

    // Calls are analysed on the server; this only pushes them and reports where results appear.
    private fun sendForServerAnalysis(callerName: String? = null) {
        // When signed out it only posts a message, with no upload.
        if (!webSession.account.value.isSignedIn) {
            _statusMessage.value = "Sign in to CallAssist Web - calls are analysed on the server"
            return
        }
        // The upload is started and the message is posted at once, without waiting for the result.
        pushToWeb()
        _statusMessage.value = if (callerName != null) {
            "Sent to the server for analysis. Open on web to see the summary for $callerName."
        } else {
            "Sent to the server for analysis. Results appear on the web."
        }
    }

    fun cancelSync() {
        syncJob?.cancel()
    }

    /**
     * Adds or replaces the entry for one call in a new map, so the flow emits.
     */
    internal fun setProgress(callId: Long, status: String, message: String) {
        _analysisProgress.value = _analysisProgress.value + (callId to AnalysisProgress(status, message))
    }


    /** Polls the server's analysis status for [call] until it is done, fails, or a six-minute deadline passes. */
    private suspend fun followAnalysis(call: CallRecordEntity) {
        // Each round waits 10 s before checking, so the first check comes 10 s after acceptance,
        // with at most 36 checks in 6 minutes.
        val deadline = System.currentTimeMillis() + 6 * 60 * 1000L   // give up after 6 minutes
        while (System.currentTimeMillis() < deadline) {
            delay(10_000)   // check every 10 s
            when (val check = webApi.analysisStatus(call.webCallId())) {
                is WebApi.Result.Success -> {
                    val (status, message) = check.value
                    // On done, the calls are synced with the web and the call is reloaded before
                    // the progress is set to done.
                    if (status == "done") {
                        // Sync with the web, then reload the call and show it.
                        repository.pushToWeb(getApplication())
                        val fresh = repository.getCallById(call.id)
                        withContext(Dispatchers.Main) {
                            // The open call is replaced only when it is still the same call and
                            // the reload found it.
                            if (_selectedCall.value?.id == call.id && fresh != null) _selectedCall.value = fresh
                            setProgress(call.id, "done", "Analysed. The summary is below.")
                        }
                        return
                    }
                    // These statuses end the polling with the server's own message.
                    if (status == "failed" || status == "not_requested") {
                        withContext(Dispatchers.Main) { setProgress(call.id, status, message) }
                        return
                    }
                    // Any other status is shown and polling continues.
                    withContext(Dispatchers.Main) { setProgress(call.id, status, message) }
                }
                is WebApi.Result.SignedOut -> {
                    // A signed-out answer stops at once, because further checks cannot succeed
                    // without signing in.
                    withContext(Dispatchers.Main) { setProgress(call.id, "failed", "Signed out. Sign in again, then tap Analyse.") }
                    return
                }
                is WebApi.Result.Failure -> {
                    // Keep trying until the deadline instead of giving up.
                    withContext(Dispatchers.Main) { setProgress(call.id, "retrying", "Cannot reach the server: ${check.message}. Still trying.") }
                }
            }
        }
        // Reached only when no final status came before the deadline.
        withContext(Dispatchers.Main) { setProgress(call.id, "failed", "Not finished after 6 minutes. The server keeps trying; check this call again later.") }
    }


    /**
     * Asks CallAssist Web to analyse the call and, once the request is accepted,
     * follows the analysis on the server.
     */
    fun analyzeCall(call: CallRecordEntity) {
        // Checks run in order: the call must be unclassified, have a recording and come from a
        // signed-in account, each failure giving its own message.
        if (!call.isUnclassified) {
            _statusMessage.value = if (call.isPersonal)
                "Personal calls are not analysed"
            else
                "Calls filed under ${call.customTab} are not analysed"
            return
        }
        if (call.recordingUri.isNullOrBlank()) {
            _statusMessage.value = "No recording found for this call yet"
            return
        }
        if (webSession.account.value.isSignedIn.not()) {
            _statusMessage.value = "Sign in to CallAssist Web - calls are analysed on the server"
            return
        }

        // Don't stack a second request onto one that is already in flight.
        if (_analysisProgress.value[call.id]?.working == true) return

        // Set before the coroutine starts. "sending" counts as working, so a second tap on the
        // same call is ignored at the check just above.
        setProgress(call.id, "sending", "Sending the call and its recording to the server.")
        viewModelScope.launch(Dispatchers.IO) {
            // The recording is a local file, so the server can only analyse it
            // once a sync has carried it up.
            repository.pushToWeb(getApplication())
            // Requested only after the upload, so the server has the call and its recording when
            // the request arrives.
            when (val request = webApi.requestAnalysis(call.webCallId())) {
                is WebApi.Result.Success -> {
                    withContext(Dispatchers.Main) {
                        setAnalyzeSuccessProgress(call, request)
                    }
                    // Polling starts only after the request is accepted, in the same IO coroutine.
                    followAnalysis(call)
                }
                is WebApi.Result.SignedOut -> withContext(Dispatchers.Main) {
                    setSignedOutProgress(call)
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    setAnalyzeFailureProgress(call, request)
                }
            }
        }
    }

    /**
     * Analysis happens on the server; this hands the pending calls to
     * [sendForServerAnalysis].
     */
    fun analyzeAllPending() {
        // Posts the same message as syncAnalysis and does the same upload.
        sendForServerAnalysis()
    }

    // Interactive properties
    fun toggleActionItem(callId: Long, itemId: String) {
        // Runs on the view model's scope. The repository returns the updated call, or null, which
        // leaves the selection unchanged.
        viewModelScope.launch {
            val updated = repository.toggleActionItemStatus(callId, itemId)
            if (_selectedCall.value?.id == callId && updated != null) {
                _selectedCall.value = updated
            }
        }
    }

    fun updateWhatsappReply(callId: Long, newReply: String) {
        viewModelScope.launch {
            // The status message is posted after the write, whether or not the call is open.
            repository.updateWhatsappReply(callId, newReply)
            val updated = repository.getCallById(callId)
            if (_selectedCall.value?.id == callId && updated != null) {
                _selectedCall.value = updated
            }
            _statusMessage.value = "WhatsApp message updated"
        }
    }

    // Voice summary recording
    fun startVoiceSummaryRecording(callId: Long) {
        // A null path means recording did not start, and the recording flag stays false.
        val path = voiceRecorder.startRecording(callId)
        if (path != null) {
            _isVoiceRecording.value = true
            _statusMessage.value = "Recording 20-sec voice summary... Speak now"
        } else {
            _statusMessage.value = "Unable to start voice recording. Check microphone permission."
        }
    }

    fun stopVoiceSummaryRecording(callId: Long) {
        // The flag is cleared whether or not a file came back.
        val recordingFile = voiceRecorder.stopRecording()
        _isVoiceRecording.value = false

        // A recording without a usable audio stream is dropped before it is attached.
        if (recordingFile != null && recordingFile.exists()) {
            // The file is inspected before it is attached. An unusable file is deleted and its
            // problem shown.
            val inspection = AudioInspector.inspect(getApplication(), recordingFile)
            if (!inspection.isUsable) {
                recordingFile.delete()
                _statusMessage.value = inspection.problem ?: "Voice summary discarded"
                return
            }
        }

        // Only a file that still exists after the inspection is attached. A missing file gets the
        // discarded message.
        if (recordingFile != null && recordingFile.exists()) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.attachVoiceSummaryRecording(callId, recordingFile.absolutePath)
                val updated = repository.getCallById(callId)
                withContext(Dispatchers.Main) {
                    // Keep the open call in sync with the attached summary.
                    VoiceSummaryAttachedStatus(this@CallViewModel, callId, updated)()
                }
                if (updated != null) {
                    // Attaching is followed by an analysis request for the reloaded call, which
                    // goes through the same checks as a tap on Analyse.
                    analyzeCall(updated)
                }
            }
        } else {
            _statusMessage.value = "Voice summary discarded"
        }
    }

    /**
     * While something plays, any call stops it, whatever the URI, so one call starts playback and
     * the next ends it.
     */
    fun togglePlayRecording(uriString: String) {
        try {
            if (_isPlayingAudio.value) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
                _isPlayingAudio.value = false
            } else {
                val uri = Uri.parse(uriString)
                // Unplayable audio is refused before a player is created.
                val inspection = AudioInspector.inspect(getApplication(), uri)
                if (!inspection.isUsable) {
                    _statusMessage.value = inspection.problem ?: "This recording cannot be played"
                    return
                }
                val player = MediaPlayer()
                player.setDataSource(getApplication(), uri)
                // On natural completion the player is released and cleared, so the next call
                // starts a new player.
                player.setOnCompletionListener {
                    _isPlayingAudio.value = false
                    player.release()
                    mediaPlayer = null
                }
                // prepare is synchronous and blocks the calling thread until the source is ready.
                player.prepare()
                player.start()
                mediaPlayer = player
                _isPlayingAudio.value = true
            }
        } catch (e: Exception) {
            // Any error while stopping or starting resets the playing flag and the player
            // reference.
            Log.e("CallViewModel", "Failed playing audio: ${e.message}", e)
            _statusMessage.value = "Error playing recording: ${e.localizedMessage}"
            _isPlayingAudio.value = false
            mediaPlayer = null
        }
    }

    /**
     * Progress of CallAssist Web's analysis of one call.
     *
     * [working] is true while the status is `sending`, `analysing`, `retrying`,
     * `waiting` or `not_synced`; [failed] is true for `failed`.
     */
    data class AnalysisProgress(val status: String, val message: String) {
        /**
         * Statuses outside this set, such as done or not_requested, count as neither working nor
         * failed.
         */
        val working: Boolean get() = status in setOf("sending", "analysing", "retrying", "waiting", "not_synced")
        val failed: Boolean get() = status == "failed"
    }

    /**
     * Releases any playing audio when the view model is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        const val SCREEN_DASHBOARD = 0
        const val SCREEN_DETAIL = 1
        /**
         * Screen indices used by navigation. SCREEN_HOME and SCREEN_DASHBOARD share the value 0.
         */
        const val SCREEN_FILTERED = 6
        const val SCREEN_FOLLOW_UPS = 3
        const val SCREEN_HOME = 0
        const val SCREEN_PERMISSIONS = 5
        const val SCREEN_SETTINGS = 4
        const val SCREEN_WEBVIEW = 7
        /**
         * Stored in updateCheckNote after an up-to-date check.
         */
        const val UPDATE_NOTE_LATEST = "latest"

        /**
         * Uses the default time zone. It moves to 00:00:00.000 of the day that holds now, then
         * goes back daysBack days.
         */
        private fun midnight(now: Long, daysBack: Int): Long = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Moving by day of year also crosses months and years. For example, one day back from
            // 1 January gives 31 December of the year before.
            add(Calendar.DAY_OF_YEAR, -daysBack)
        }.timeInMillis

        /**
         * For example, a now of 15 March 10:30 gives 1 March 00:00 with monthsBack 0, and 1
         * February with monthsBack 1.
         */
        private fun monthStart(now: Long, monthsBack: Int): Long =
            Calendar.getInstance().apply {
                timeInMillis = midnight(now, 0)
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, -monthsBack)
            }.timeInMillis

        /**
         * Both ends are inclusive epoch millis. A closed range ends 1 ms before the next range
         * starts, and open ranges end at now.
         */
        fun boundsFor(range: DateFilterRange, now: Long): Pair<Long, Long> {
            val startOfToday = midnight(now, 0)
            return when (range) {
                DateFilterRange.TODAY -> startOfToday to now
                DateFilterRange.YESTERDAY -> midnight(now, 1) to (startOfToday - 1)
                DateFilterRange.DAY_BEFORE_YESTERDAY -> midnight(now, 2) to (midnight(now, 1) - 1)
                DateFilterRange.THIS_WEEK -> {
                    val cal = Calendar.getInstance().apply { timeInMillis = startOfToday }
                    // Days since Monday; DAY_OF_WEEK runs from Sunday (1) to Saturday (7).
                    val sinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
                    midnight(now, sinceMonday) to now
                }
                DateFilterRange.THIS_MONTH -> monthStart(now, 0) to now
                DateFilterRange.LAST_MONTH -> monthStart(now, 1) to (monthStart(now, 0) - 1)
            }
        }
    }

    /**
     * One snapshot of every dashboard filter. A change to any of them produces a new value, and
     * matchesFilter reads from that value.
     */
    internal data class FilterState(
        val category: CallFilterCategory,
        val numberFilter: String?,
        val query: String,
        val tabFilter: String?,
        val uniqueOnly: Boolean,
        val measure: CallMeasure,
    )
}
