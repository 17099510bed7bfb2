package com.example.ui

import com.example.data.model.CallRecordEntity

/**
 * Replaces the selected call with its updated copy when it is the one that was
 * marked, and posts a status message describing the new mark.
 */
internal fun CallViewModel.applyPersonalMark(
    callId: Long,
    updated: CallRecordEntity,
    call: CallRecordEntity,
    isPersonal: Boolean
) {
    // The selection changes only if it is still the marked call; a different selected call is left
    // as is.
    _selectedCall.value?.let {
        if (it.id == callId) _selectedCall.value = updated
    }
    val who = call.displayName
    _statusMessage.value = if (isPersonal)
        "$who marked personal - these calls are skipped and never analysed"
    else
        "$who marked as a business call"
}
