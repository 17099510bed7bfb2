/*
 * Hands the string value from a successful OTP send to the callback.
 */
package com.example.ui

import com.example.data.web.WebApi

suspend fun CallViewModel.sendOtpSuccess(
    result: WebApi.Result.Success<String>,
    onResult: (String?) -> Unit,
) {
    onResult(result.value)
}
