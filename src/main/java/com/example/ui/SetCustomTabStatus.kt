/*
 * Reports a call's custom tab change and keeps the open call current.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity

suspend fun CallViewModel.setCustomTabStatus(callId: Long, updated: CallRecordEntity?, tab: String) {
    // Only replaces the selected call when it is the changed one and an update came back.
    if (_selectedCall.value?.id == callId && updated != null) _selectedCall.value = updated
    // A blank tab name means the call was removed from its tab.
    _statusMessage.value = if (tab.isBlank()) "Removed from tab" else "Filed under $tab"
}
