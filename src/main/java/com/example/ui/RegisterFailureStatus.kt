package com.example.ui

import com.example.data.web.WebApi

class RegisterFailureStatus(private val model: CallViewModel, private val result: WebApi.Result<WebApi.LoginResult>) {
    fun update() {
        // Precondition: result must be a Failure. Its message goes to the web error, not to the
        // status line.
        model._webError.value = (result as WebApi.Result.Failure).message
        model._isWebBusy.value = false
    }
}
