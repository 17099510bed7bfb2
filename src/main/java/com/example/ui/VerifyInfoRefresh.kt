/*
 * Copies the successful verify result's value into the view model's verify info.
 */
package com.example.ui

import com.example.data.web.WebApi

class VerifyInfoRefresh(private val model: CallViewModel, private val r: WebApi.Result.Success<WebApi.VerifyInfo>) {
    fun update() {
        model._verifyInfo.value = r.value
    }
}
