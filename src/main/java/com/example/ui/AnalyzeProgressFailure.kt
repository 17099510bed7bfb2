/*
 * Marks a call's analysis as failed and shows the failure's own message.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.web.WebApi

internal fun CallViewModel.setAnalyzeFailureProgress(call: CallRecordEntity, r: WebApi.Result.Failure) {
    setProgress(call.id, "failed", r.message)
}
