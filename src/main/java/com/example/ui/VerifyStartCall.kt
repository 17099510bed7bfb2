/*
 * Calls the view model's web API to start verification and returns its result unchanged.
 */
package com.example.ui

import com.example.data.web.WebApi

internal class VerifyStartCall(private val model: CallViewModel) {
    suspend operator fun invoke(): WebApi.Result<WebApi.VerifyInfo> = model.webApi.verifyStart()
}
