package com.example.ui

import com.example.data.web.WebApi

class PasswordResetFailure(private val model: CallViewModel, private val result: WebApi.Result.Failure, private val onResult: (Boolean) -> Unit) {
    fun update() {
        // The callback gets false only after the error is set.
        model._webError.value = result.message
        onResult(false)
    }
}
