/*
 * Asks the view model's web API for the verification status and returns that result unchanged.
 */
package com.example.ui

import com.example.data.web.WebApi

internal class VerifyStatusCheck(private val model: CallViewModel) {
    suspend operator fun invoke(): WebApi.Result<WebApi.VerifyInfo> = model.webApi.verifyStatus()
}
