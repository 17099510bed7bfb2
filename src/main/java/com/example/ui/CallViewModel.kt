package com.example.ui

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.appinfo.AppUpdate
import com.example.data.db.AppDatabase
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.CallRecordEntity
import com.example.data.model.DashboardStats
import com.example.data.model.DateFilterRange
import com.example.data.model.RecordingMatchStatus
import com.example.data.model.UserProfile
import com.example.data.recording.VoiceSummaryRecorder
import com.example.data.repository.CallRepository
import com.example.data.repository.UserProfileRepository
import com.example.data.sync.CallSyncWorker
import com.example.data.web.UserTagStore
import com.example.data.web.VerificationCalls
import com.example.data.web.WebAccount
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import com.example.data.web.WebSync
import com.example.ui.components.VerifyState
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class CallViewModel(application: Application) : AndroidViewModel(application) {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * These are return targets for back navigation out of the detail, filtered and WebView
     * screens. Each defaults to home.
     */
    private var screenBeforeDetail: Int = SCREEN_HOME
    private var screenBeforeFiltered: Int = SCREEN_HOME
    private var screenBeforeWebView: Int = SCREEN_HOME
    private var syncJob: Job? = null
    private var verifyJob: Job? = null

    private val userProfileRepository = UserProfileRepository(application)

    // Web-API session + client
    private val webSession = WebSessionStore(application)
    private val webApi = WebApi(webSession)
    private val userTags = UserTagStore(application)
    private val voiceRecorder = VoiceSummaryRecorder(application)
    val userProfile: StateFlow<UserProfile> = userProfileRepository.userProfile

    /**
     * This is a snapshot of the stored account taken at construction. Later changes to
     * webSession.account do not update it on their own.
     */
    private val _isLoggedIn = MutableStateFlow(webSession.account.value.isSignedIn())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * This is seeded from the stored consent flag, so a user who already granted consent skips the
     * permissions screen.
     */
    private val _hasSeenPermissionsScreen =
        MutableStateFlow(userProfileRepository.userProfile.value.isConsentGranted)
    val hasSeenPermissionsScreen: StateFlow<Boolean> = _hasSeenPermissionsScreen.asStateFlow()

    /**
     * Zero equals both SCREEN_HOME and SCREEN_DASHBOARD.
     */
    private val _currentScreen = MutableStateFlow(0)
    val currentScreen: StateFlow<Int> = _currentScreen.asStateFlow()

    private val _selectedCall = MutableStateFlow<CallRecordEntity?>(null)
    val selectedCall: StateFlow<CallRecordEntity?> = _selectedCall.asStateFlow()

    private val _selectedDateRange = MutableStateFlow(DateFilterRange.TODAY)
    val selectedDateRange: StateFlow<DateFilterRange> = _selectedDateRange.asStateFlow()

    private val _dashboardCategoryFilter = MutableStateFlow(CallFilterCategory.ALL)
    val dashboardCategoryFilter: StateFlow<CallFilterCategory> = _dashboardCategoryFilter.asStateFlow()

    private val _selectedNumberFilter = MutableStateFlow<String?>(null)
    val selectedNumberFilter: StateFlow<String?> = _selectedNumberFilter.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    // Sync progress tracking details
    private val _syncProgressText = MutableStateFlow<String?>(null)
    val syncProgressText: StateFlow<String?> = _syncProgressText.asStateFlow()

    private val _isAnalyzingCallId = MutableStateFlow<Long?>(null)
    val isAnalyzingCallId: StateFlow<Long?> = _isAnalyzingCallId.asStateFlow()

    // `isVoiceRecording` is true while the user is dictating a call summary.
    // `isPlayingAudio` tracks if we're currently running the replay MediaPlayer.
    private val _isVoiceRecording = MutableStateFlow(false)
    val isVoiceRecording: StateFlow<Boolean> = _isVoiceRecording.asStateFlow()

    private val _isPlayingAudio = MutableStateFlow(false)
    val isPlayingAudio: StateFlow<Boolean> = _isPlayingAudio.asStateFlow()

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private val repository: CallRepository

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block must stay
     * above dateRangeBounds, rangeCalls and the other flows that read repository. Moving it below
     * them would make them use an unassigned property during construction.
     */
    init {
        val db = AppDatabase.getDatabase(application)
        // The same DAO instance serves both the repository and WebSync.
        repository = CallRepository(db.callDao(), WebSync(db.callDao(), webSession, webApi))
        CallSyncWorker.schedulePeriodicSync(application)
        // Keep the daily-briefing worker in step with the synced preference.
        applyBriefingSchedule(userProfileRepository.userProfile.value.dailyBriefingEnabled)
        autoSignInIfRemembered()
        VerificationCalls.load(application)
    }

    // Start/end epoch millis of the selected date range
    private val dateRangeBounds: Flow<Pair<Long, Long>> = _selectedDateRange
        .map { range ->
            val now = System.currentTimeMillis()
            // Calendar.getInstance() uses the device's default time zone, so "today" starts at
            // local midnight.
            val calendar = Calendar.getInstance()

            when (range) {
                DateFilterRange.TODAY -> {
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    // Bounds are computed only when the selected range emits, so now is the moment
                    // of selection. The end is padded by 1000 * 6000 ms = 6,000,000 ms (100
                    // minutes), so calls logged within that window still fall inside.
                    Pair(calendar.timeInMillis, now + 1000L * 6000)
                }
                DateFilterRange.YESTERDAY -> {
                    val today = Calendar.getInstance()
                    today.set(Calendar.HOUR_OF_DAY, 0)
                    today.set(Calendar.MINUTE, 0)
                    today.set(Calendar.SECOND, 0)
                    today.set(Calendar.MILLISECOND, 0)
                    // Yesterday runs from local midnight minus 86,400,000 ms up to 1 ms before
                    // today's midnight, with both ends inclusive.
                    val start = today.timeInMillis - 24L * 3600 * 1000
                    val end = today.timeInMillis - 1
                    Pair(start, end)
                }
                DateFilterRange.LAST_7_DAYS -> {
                    // This is a rolling window of 7 * 24 h = 604,800,000 ms back from now, not
                    // whole calendar days.
                    Pair(now - 7L * 24 * 3600 * 1000, now + 1000L * 6000)
                }
                DateFilterRange.LAST_30_DAYS -> {
                    Pair(now - 30L * 24 * 3600 * 1000, now + 1000L * 6000)
                }
                else -> {
                    // Any other range value falls back to the rolling 7-day window.
                    Pair(now - 7L * 24 * 3600 * 1000, now + 1000L * 6000)
                }
            }
        }

    // Calls inside the selected date range, re-queried whenever the range changes
    val rangeCalls: StateFlow<List<CallRecordEntity>> = dateRangeBounds
        .flatMapLatest { (startMs, endMs) ->
            repository.getCallsByDateRangeFiltered(startMs, endMs)
        }
        .flowOn(Dispatchers.Default)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000L),
            initialValue = emptyList()
        )

    val dashboardStats: StateFlow<DashboardStats> = DashboardStatsMapper(rangeCalls, this)
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            DashboardStats()
        )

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
        calls.filter { matchesFilter(it, f) }
            .groupingBy { it.phoneNumber }
            .eachCount()
    }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            emptyMap()
        )

    /**
     * This uses the same rangeCalls and filterState as filteredNumberCounts, so the list and the
     * per-number counts always describe the same set of calls.
     */
    val filteredDashboardCalls: StateFlow<List<CallRecordEntity>> = combine(rangeCalls, filterState) { calls, f ->
        calls.filter { matchesFilter(it, f) }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000L),
            emptyList()
        )

    val recordingMatchStatus: StateFlow<RecordingMatchStatus> =
        repository.allCalls
            .map { calls -> CallUiModel.computeRecordingMatches(calls) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L),
                RecordingMatchStatus())

    val followUpCalls: StateFlow<List<CallRecordEntity>> = repository.followUpCalls.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList()
    )

    // --- Web account + WebView surface ---
    val webAccount: StateFlow<WebAccount> = webSession.account
    val uploadOnMobileData: StateFlow<Boolean> = webSession.uploadOnMobileData

    private val _isWebBusy = MutableStateFlow(false)
    val isWebBusy: StateFlow<Boolean> = _isWebBusy.asStateFlow()

    private val _webError = MutableStateFlow<String?>(null)
    val webError: StateFlow<String?> = _webError.asStateFlow()

    private val _webTestResult = MutableStateFlow<String?>(null)
    val webTestResult: StateFlow<String?> = _webTestResult.asStateFlow()

    val pendingWebSyncCount: StateFlow<Int> = repository.pendingWebSyncCount.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000L), 0
    )

    private val _currentWebViewUrl = MutableStateFlow("https://app.webportal.example/")
    val currentWebViewUrl: StateFlow<String> = _currentWebViewUrl.asStateFlow()

    val tabCallCounts: StateFlow<Map<String, Int>> = repository.tabCallCounts.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyMap()
    )

    private val _verifyInfo = MutableStateFlow<WebApi.VerifyInfo?>(null)
    val verifyInfo: StateFlow<WebApi.VerifyInfo?> = _verifyInfo.asStateFlow()

    private val _verifyState = MutableStateFlow<VerifyState>(VerifyState.Idle)
    val verifyState: StateFlow<VerifyState> = _verifyState.asStateFlow()

    private val _verifyLater = MutableStateFlow(false)
    val verifyLater: StateFlow<Boolean> = _verifyLater.asStateFlow()

    private val _verifyOpen = MutableStateFlow(false)
    val verifyOpen: StateFlow<Boolean> = _verifyOpen.asStateFlow()

    private val _updateAvailable = MutableStateFlow<AppUpdate.Result.Available?>(null)
    val updateAvailable: StateFlow<AppUpdate.Result.Available?> = _updateAvailable.asStateFlow()

    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    private val _updateCheckNote = MutableStateFlow<String?>(null)
    val updateCheckNote: StateFlow<String?> = _updateCheckNote.asStateFlow()

    /**
     * This is keyed by call id, so several calls can report progress at once.
     */
    private val _analysisProgress = MutableStateFlow<Map<Long, AnalysisProgress>>(emptyMap())
    val analysisProgress: StateFlow<Map<Long, AnalysisProgress>> = _analysisProgress.asStateFlow()

    companion object {
        // SCREEN_DASHBOARD and SCREEN_HOME share the value 0, so they are the same screen to
        // anything comparing ints. No constant here uses 2.
        const val SCREEN_DASHBOARD = 0
        const val SCREEN_DETAIL = 1
        const val SCREEN_FILTERED = 6
        const val SCREEN_FOLLOW_UPS = 3
        const val SCREEN_HOME = 0
        const val SCREEN_PERMISSIONS = 5
        const val SCREEN_SETTINGS = 4
        const val SCREEN_WEBVIEW = 7
        const val UPDATE_NOTE_LATEST = "latest"
    }
}
