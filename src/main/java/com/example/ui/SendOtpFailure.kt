/*
 * Stores the failure message as the web error, then calls back with null.
 */
package com.example.ui

import com.example.data.web.WebApi

suspend fun CallViewModel.sendOtpFailure(
    result: WebApi.Result.Failure,
    onResult: (String?) -> Unit,
) {
    _webError.value = result.message
    onResult(null)
}
