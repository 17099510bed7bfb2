package com.example.ui

import com.example.data.web.WebApi

class RegisterFailureStatus(private val model: CallViewModel, private val result: WebApi.Result.Failure) {
    fun update() {
        // The message goes to the web error, not to the status line.
        model._webError.value = result.message
        model._isWebBusy.value = false
    }
}
