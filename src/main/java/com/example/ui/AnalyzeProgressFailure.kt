package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.web.WebApi

internal fun CallViewModel.setAnalyzeFailureProgress(call: CallRecordEntity, r: WebApi.Result<String>) {
    // Only for a Failure result; any other result makes the cast throw.
    setProgress(call.id, "failed", (r as WebApi.Result.Failure).message)
}
