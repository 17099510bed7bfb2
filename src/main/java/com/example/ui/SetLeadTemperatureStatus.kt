/*
 * Reports a lead temperature change and refreshes the selected call if it is the one changed.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature

suspend fun CallViewModel.setLeadTemperatureStatus(callId: Long, updated: CallRecordEntity?, temperature: LeadTemperature) {
    if (_selectedCall.value?.id == callId && updated != null) _selectedCall.value = updated
    // The enum constant's name is shown in lowercase in the message.
    _statusMessage.value = "Lead marked as ${temperature.name.lowercase()}"
}
