package com.example.ui

import com.example.data.web.WebApi

class VerifyInfoRefresh(private val model: CallViewModel, private val r: WebApi.Result<WebApi.VerifyInfo>) {
    fun update() {
        // Precondition: r must be a Success. Any other result fails the cast and throws.
        model._verifyInfo.value = (r as WebApi.Result.Success<WebApi.VerifyInfo>).value
    }
}
