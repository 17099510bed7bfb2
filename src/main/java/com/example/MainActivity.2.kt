package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import com.example.data.model.UserProfile
import com.example.ui.CallViewModel
import com.example.ui.components.FilteredCallsView

/**
 * Each of these handlers forwards straight to the matching view model method and adds no checks of
 * its own.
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

internal fun onSaveCallerToContacts(viewModel: CallViewModel, call: CallRecordEntity) {
    viewModel.saveCallerToContacts(call)
}

internal fun onLeadTemperatureSet(viewModel: CallViewModel, callId: Long, temp: LeadTemperature) {
    viewModel.setLeadTemperature(callId, temp)
}

internal fun onPlayRecordingToggled(viewModel: CallViewModel, uriStr: String) {
    viewModel.togglePlayRecording(uriStr)
}

internal fun onOpenWebView(viewModel: CallViewModel, url: String) {
    viewModel.openWebView(url)
}

internal fun onCustomTabSet(viewModel: CallViewModel, callId: Long, tab: String) {
    viewModel.setCustomTab(callId, tab)
}

internal fun onCreateTabAndApply(viewModel: CallViewModel, callId: Long, name: String) {
    viewModel.createTabAndApply(callId, name)
}

@Composable
internal fun SnackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

/**
 * Shows the filtered call list inside the padding given by the caller and sends every user action
 * to the view model.
 */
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
    padding: PaddingValues
) {
    // The padding from the caller goes on this Box, so everything inside FilteredCallsView is
    // inset by the same amount.
    Box(modifier = Modifier.padding(padding)) {
        // Each callback is wrapped in remember keyed on viewModel, so the same lambda instance is
        // passed on every recomposition. A new instance each time would count as a changed
        // argument to FilteredCallsView. The select-by-id lambda is also keyed on the
        // filteredDashboardCalls State object, which stays the same while its value changes. So
        // the lambda is not rebuilt when the list updates; it reads the list only when invoked,
        // which gives it the current contents rather than the list at creation time.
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
            remember(viewModel) { { callId: Long, name: String -> onCreateTabAndApply(viewModel, callId, name) } }
        )
    }
}
