/*
 * Reports that a voice summary was attached and refreshes the selected call when it is the one
 * that was updated.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity

internal class VoiceSummaryAttachedStatus(private val model: CallViewModel, private val callId: Long, private val updated: CallRecordEntity?) {
    suspend operator fun invoke() {
            // The selection is replaced only if it still shows callId and an updated row exists,
            // so a different open call is left as it is.
            if (model._selectedCall.value?.id == callId && updated != null) {
                model._selectedCall.value = updated
            }
            model._statusMessage.value = "Voice summary attached. Sending for analysis..."
        }
}
