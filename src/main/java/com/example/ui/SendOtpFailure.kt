package com.example.ui

import com.example.data.web.WebApi

suspend fun CallViewModel.sendOtpFailure(
    result: WebApi.Result<String>,
    onResult: (String?) -> Unit,
) {
    _webError.value = (result as WebApi.Result.Failure).message
    // Null tells the caller no value arrived; see _webError.
    onResult(null)
}
