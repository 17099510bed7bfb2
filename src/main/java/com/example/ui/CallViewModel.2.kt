package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CallRecordEntity
import com.example.data.model.RecordingMatchStatus
import com.example.data.repository.CallRepository
import com.example.data.repository.UserProfileRepository
import com.example.data.web.WebAccount
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import com.example.data.web.WebSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val database = CallApplication.database
    private val repository = CallRepository(database.callRecordDao())
    private val userProfileRepository = UserProfileRepository(application)
    private val webSession = WebSessionStore(application)
    private val webApi = WebApi(webSession)

    // Filter inputs
    private val _searchQuery = MutableStateFlow("")
    private val _selectedCategoryFilter = MutableStateFlow(CategoryFilter.ALL)
    private val _selectedMeasureFilter = MutableStateFlow(MeasureFilter.ALL_TIME)
    private val _numberFilter = MutableStateFlow<String?>(null)
    private val _tabFilter = MutableStateFlow<String?>(null)

    /**
     * Any change to one of the five inputs emits a new FilterState and reruns the dashboard
     * filter.
     */
    private val _filterState = combine(
        _searchQuery,
        _selectedCategoryFilter,
        _selectedMeasureFilter,
        _numberFilter,
        _tabFilter
    ) { query, category, measure, number, tab ->
        FilterState(
            query = query,
            category = category,
            measure = measure,
            numberFilter = number,
            tabFilter = tab
        )
    }

    /**
     * flatMapLatest drops the query for the previous number as soon as the filter changes, so rows
     * for an old number never arrive late; null means every call.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val _callsSource = _numberFilter.flatMapLatest { number ->
        if (number != null) repository.getCallsForNumber(number)
        else repository.allCalls
    }
    
    private val _tabsSource = repository.allCustomTabs

    /**
     * All calls, plus a placeholder row carrying the default tab while no tab of that name exists.
     */
    private val _allCallsWithDefaultTab = combine(_callsSource, _tabsSource) { calls, tabs ->
        if (tabs.any { it.tabName == DEFAULT_CONTACTS_TAB }) {
            calls
        } else {
            // The id -999 must stay equal to the -999L check in filteredDashboardCalls, or this
            // row would show in the dashboard list.
            val placeholderTab = CallRecordEntity(
                id = -999,
                phoneNumber = "NEW_ENQUIRY_PLACEHOLDER",
                callerName = "",
                timestamp = 0L,
                durationSeconds = 0,
                summary = "",
                location = "",
                productService = "",
                customTab = DEFAULT_CONTACTS_TAB,
                isRead = true
            )
            calls + placeholderTab
        }
    }

    /**
     * Calls with an open follow-up, soonest first.
     */
    val followUpCalls: StateFlow<List<CallRecordEntity>> = _allCallsWithDefaultTab.map { calls ->
        calls.filter { it.followUpTimestamp != null && !it.isFollowUpDone }
            .sortedBy { it.followUpTimestamp }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Dashboard list after applying the current filters, newest first.
     */
    val filteredDashboardCalls: StateFlow<List<CallRecordEntity>> = combine(
        _allCallsWithDefaultTab,
        _filterState
    ) { calls, filter ->
        calls.filter { call ->
            // The placeholder row is never listed
            if (call.id == -999L) return@filter false
            matchesFilter(call, filter)
        }.sortedByDescending { it.timestamp }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val recordingMatchStatus: StateFlow<RecordingMatchStatus> = repository.getRecordingMatchStatus()

    val webAccount: StateFlow<WebAccount> = webSession.account
    val uploadOnMobileData: StateFlow<Boolean> = webSession.allowMobileData
    private val _isWebBusy = MutableStateFlow(false)
    val isWebBusy: StateFlow<Boolean> = _isWebBusy
    private val _webError = MutableStateFlow<String?>(null)
    val webError: StateFlow<String?> = _webError
    private val _webTestResult = MutableStateFlow<String?>(null)
    val webTestResult: StateFlow<String?> = _webTestResult

    // Number of calls still waiting to be uploaded to the web server
    val pendingWebSyncCount: StateFlow<Int> = WebSyncQueue.pendingCount(getApplication())

    private fun matchesFilter(call: CallRecordEntity, f: FilterState): Boolean {
        // This compares the number exactly and with case, while the tab check below ignores case.
        if (f.numberFilter != null && call.phoneNumber != f.numberFilter) {
            return false
        }
        if (f.tabFilter != null && !call.customTab.equals(f.tabFilter, ignoreCase = true)) {
            return false
        }
        // A blank query such as "   " matches every call. Any other query is used untrimmed as a
        // substring of any one field.
        val matchesQuery = f.query.isBlank() ||
            call.callerName.contains(f.query, ignoreCase = true) ||
            call.clientName.contains(f.query, ignoreCase = true) ||
            call.phoneNumber.contains(f.query, ignoreCase = true) ||
            call.location.contains(f.query, ignoreCase = true) ||
            call.productService.contains(f.query, ignoreCase = true) ||
            call.summary.contains(f.query, ignoreCase = true)
        // A call is kept only when category, measure and query all match.
        return f.category.matches(call) && f.measure.matches(call) && matchesQuery
    }

    fun clearWebMessages() {
        _webError.value = null
        _webTestResult.value = null
    }

    fun signInToWeb(serverAddress: String, email: String, password: String, rememberPassword: Boolean = true) {
        // While a request runs, a second sign-in or registration returns at once and starts
        // nothing.
        if (_isWebBusy.value) return
        _isWebBusy.value = true
        // This clears messages from an earlier attempt so they are not shown against this one.
        clearWebMessages()
        viewModelScope.launch(Dispatchers.IO) {
            // This is read before login, so it holds the user who was signed in earlier.
            val previousUserId = webSession.account.value.userId
            when (val result = webApi.login(serverAddress, email, password, deviceLabel())) {
                is WebApi.Result.Success -> {
                    val account = result.value.account
                    // Another user signed in on this device: the old sync state no longer applies
                    if (previousUserId != 0 && previousUserId != account.userId) {
                        repository.resetWebSyncState()
                    }
                    fillBlankProfileFrom(account)
                    webSession.rememberLogin(email, password, rememberPassword)
                    // Busy is cleared before the sync is scheduled and pushed, so the screen is
                    // freed while the upload runs.
                    withContext(Dispatchers.Main) {
                        _isWebBusy.value = false
                    }
                    WebSyncWorker.schedule(getApplication<Application>())
                    pushToWeb()
                }
                is WebApi.Result.SignedOut -> withContext(Dispatchers.Main) {
                    _isWebBusy.value = false
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    _isWebBusy.value = false
                    _webError.value = result.message
                }
            }
        }
    }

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
            when (val result = webApi.register(serverAddress, name, company, mobile, email, password)) {
                is WebApi.Result.Success -> {
                    val account = result.value.account
                    // Only the four entered fields replace the stored profile; copy keeps the
                    // rest.
                    userProfileRepository.saveProfile(
                        userProfile.value.copy(
                            name = name,
                            company = company,
                            mobile = mobile,
                            email = email
                        )
                    )
                    withContext(Dispatchers.Main) {
                        _isWebBusy.value = false
                    }
                    WebSyncWorker.schedule(getApplication<Application>())
                    pushToWeb()
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    _isWebBusy.value = false
                    _webError.value = result.message
                }
                is WebApi.Result.SignedOut -> withContext(Dispatchers.Main) {
                    _isWebBusy.value = false
                }
            }
        }
    }

    /**
     * This neither checks nor sets isWebBusy, so it can run during a sign-in. onResult gets null
     * on success and the message on failure.
     */
    fun sendOtp(serverAddress: String, email: String, onResult: (String?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = webApi.sendOtp(serverAddress, email)) {
                is WebApi.Result.Success -> withContext(Dispatchers.Main) {
                    onResult(null)
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    _webError.value = result.message
                    onResult(result.message)
                }
                else -> withContext(Dispatchers.Main) {
                    onResult(null)
                }
            }
        }
    }
}
