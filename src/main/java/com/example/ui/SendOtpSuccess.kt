package com.example.ui

import com.example.data.web.WebApi

suspend fun CallViewModel.sendOtpSuccess(
    result: WebApi.Result<String>,
    onResult: (String?) -> Unit,
) {
    // Result must be Success, or the cast throws first.
    onResult((result as WebApi.Result.Success).value)
}
