/*
 * Marks the model signed in, clears the busy flag and posts a status naming the user, or a generic
 * phrase when the name is blank.
 */
package com.example.ui

import com.example.data.web.WebAccount

internal class SignInSuccessUpdate(
    private val model: CallViewModel,
    private val account: WebAccount
) {
    fun execute() {
        model._isLoggedIn.value = true
        model._isWebBusy.value = false
        model._statusMessage.value = "Signed in as ${account.userName.ifBlank { "your account" }}"
    }
}
