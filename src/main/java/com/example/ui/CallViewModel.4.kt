package com.example.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.contacts.ContactSaver
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.CallRecordEntity
import com.example.data.model.DateFilterRange
import com.example.data.model.LeadTemperature
import com.example.data.repository.CallRepository
import com.example.data.sync.KeepAliveService
import com.example.data.web.UserTagStore
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import com.example.data.web.WebSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CallRepository(application)

    private val webSession = WebSessionStore(application)
    private val webApi = WebApi(application)

    /**
     * Screen indexes are plain Ints on an instance, so each Screen() call builds a throwaway
     * object just to read a constant. Values 2 and 3 are unused.
     */
    class Screen {
        val DASHBOARD = 0
        val CALL_DETAIL = 1
        val CALL_HISTORY = 4
        val SETTINGS = 5
        val CALLS_FILTERED = 6
        val WEB_VIEW = 7
    }

    private val _currentScreen = MutableStateFlow(Screen().DASHBOARD)
    private val _selectedCall = MutableStateFlow<CallRecordEntity?>(null)
    private val _selectedDateRange = MutableStateFlow(DateFilterRange.ALL)
    private val _dashboardCategoryFilter = MutableStateFlow(CallFilterCategory.ALL)
    private val _selectedNumberFilter = MutableStateFlow<String?>(null)
    private val _dashboardTabFilter = MutableStateFlow<String?>(null)
    private val _uniqueOnly = MutableStateFlow(false)
    private val _measure = MutableStateFlow(CallMeasure.ALL)
    /**
     * Return targets for the detail and filtered views; they stay CALL_HISTORY until one of those
     * views is opened from another screen.
     */
    private var screenBeforeDetail = Screen().CALL_HISTORY
    private var screenBeforeFiltered = Screen().CALL_HISTORY

    private val _isWebBusy = MutableStateFlow(false)
    private val userTags = UserTagStore(application)

    fun logout() {
        // Auto sign-in is turned off synchronously, before the network call, so it stays off even
        // if the coroutine never finishes.
        webSession.setAutoSignIn(false)
        _isWebBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            webApi.logout()
            WebSyncWorker.cancel(getApplication<Application>())
            KeepAliveService.stop(getApplication<Application>())
            // The busy flag is set on the caller's thread and cleared on Main, after the worker
            // and service are stopped.
            withContext(Dispatchers.Main) { _isWebBusy.value = false }
        }
    }

    fun setDateFilterRange(range: DateFilterRange) {
        _selectedDateRange.value = range
    }

    fun setDashboardCategoryFilter(category: CallFilterCategory) {
        _dashboardCategoryFilter.value = category
    }

    fun setNumberFilter(phoneNumber: String?) {
        _selectedNumberFilter.value = phoneNumber
    }

    fun navigateTo(screenIndex: Int) {
        _currentScreen.value = screenIndex
    }

    fun selectCall(call: CallRecordEntity?) {
        _selectedCall.value = call
        // A null call just clears the selection and leaves the current screen unchanged.
        if (call != null) {
            // Only record the origin when arriving from outside, so picking another call while
            // already on the detail view still returns to the first screen.
            if (_currentScreen.value != Screen().CALL_DETAIL) {
                screenBeforeDetail = _currentScreen.value
            }
            _currentScreen.value = Screen().CALL_DETAIL
        }
    }

    fun closeCallDetail() {
        _selectedCall.value = null
        _currentScreen.value = screenBeforeDetail
    }

    fun openFilteredCalls(
        category: CallFilterCategory,
        phoneNumber: String? = null,
        customTab: String? = null,
        uniqueOnly: Boolean = false,
        measure: CallMeasure = CallMeasure.ALL,
    ) {
        // Same rule as selectCall: reopening with new filters keeps the original return target.
        if (_currentScreen.value != Screen().CALLS_FILTERED) {
            screenBeforeFiltered = _currentScreen.value
        }
        _selectedNumberFilter.value = phoneNumber
        _dashboardTabFilter.value = customTab
        _dashboardCategoryFilter.value = category
        _uniqueOnly.value = uniqueOnly
        _measure.value = measure
        _currentScreen.value = Screen().CALLS_FILTERED
    }

    fun closeFilteredCalls() {
        _selectedNumberFilter.value = null
        _dashboardTabFilter.value = null
        // Filters go back to their defaults so the next screen starts unfiltered; _measure keeps
        // its last value.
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
        Screen().CALL_DETAIL -> {
            closeCallDetail()
            true
        }
        Screen().CALLS_FILTERED -> {
            closeFilteredCalls()
            true
        }
        Screen().DASHBOARD -> {
            false
        }
        // Settings returns to call history, not to Dashboard.
        Screen().SETTINGS -> {
            navigateTo(Screen().CALL_HISTORY)
            true
        }
        Screen().WEB_VIEW -> {
            closeWebView()
            true
        }
        else -> {
            // Any other section goes back to Dashboard.
            navigateTo(Screen().DASHBOARD)
            true
        }
    }

    fun saveCallerToContacts(call: CallRecordEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // A blank or whitespace-only client name saves the contact under the phone number.
            val name = call.clientName.trim().ifBlank { call.phoneNumber }
            when (val r = ContactSaver.save(ctx, name, call.phoneNumber)) {
                is ContactSaver.SaveResult.Saved -> {
                    // Refresh names now so the row shows the saved name immediately.
                    repository.refreshContactNames(ctx)
                    val updated = repository.getCallById(call.id)
                    withContext(Dispatchers.Main) {
                        // The user may have opened a different call while the save ran; only
                        // replace the selection if it is still this call.
                        if (_selectedCall.value?.id == call.id) {
                            _selectedCall.value = updated
                        }
                        Toast.makeText(ctx, "Saved $name", Toast.LENGTH_SHORT).show()
                    }
                }
                is ContactSaver.SaveResult.NoPermission ->
                    withContext(Dispatchers.Main) {
                        Toast.makeText(ctx, "Contacts permission needed", Toast.LENGTH_SHORT).show()
                    }
                is ContactSaver.SaveResult.Failed ->
                    withContext(Dispatchers.Main) {
                        Toast.makeText(ctx, "Could not save contact", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    fun setLeadTemperature(callId: Long, temperature: LeadTemperature) {
        viewModelScope.launch(Dispatchers.IO) {
            // Remember the number app-side so the re-push below carries its tag.
            repository.getCallById(callId)?.let { call ->
                userTags.mark(call.phoneNumber)
            }
            repository.setLeadTemperature(callId, temperature)
            val updated = repository.getCallById(callId)
            withContext(Dispatchers.Main) {
                // Same check as when saving a contact: the selection may have moved on during the
                // IO work.
                if (_selectedCall.value?.id == callId) {
                    _selectedCall.value = updated
                }
            }
            // Re-push so the web side stays current.
            pushToWeb()
        }
    }
}
