/*
 * Applies a failed sign-in to the view model by showing the failure message and clearing the busy
 * flag.
 */
package com.example.ui

import com.example.data.web.WebApi

internal class SignInFailureUpdate(
    private val model: CallViewModel,
    private val result: WebApi.Result.Failure
) {
    fun execute() {
        model._webError.value = result.message
        model._isWebBusy.value = false
    }
}
