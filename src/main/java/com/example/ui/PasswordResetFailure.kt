package com.example.ui

import com.example.data.web.WebApi

class PasswordResetFailure(private val model: CallViewModel, private val result: WebApi.Result<Boolean>, private val onResult: (Boolean) -> Unit) {
    fun update() {
        // Precondition: result must be a Failure. The callback gets false only after the error is
        // set.
        model._webError.value = (result as WebApi.Result.Failure).message
        onResult(false)
    }
}
