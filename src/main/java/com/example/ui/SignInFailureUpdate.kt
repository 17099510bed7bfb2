package com.example.ui

import com.example.data.web.WebApi

internal class SignInFailureUpdate(
    private val model: CallViewModel,
    private val result: WebApi.Result<WebApi.LoginResult>
) {
    fun execute() {
        // The cast throws unless the result is a Failure, so callers must pass one.
        model._webError.value = (result as WebApi.Result.Failure).message
        model._isWebBusy.value = false
    }
}
