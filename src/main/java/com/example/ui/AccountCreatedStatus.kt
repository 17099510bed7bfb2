/*
 * Marks the view model signed in and not busy, then shows a status naming the new account's user
 * name.
 */
package com.example.ui

import com.example.data.web.WebAccount

class AccountCreatedStatus(private val model: CallViewModel, private val account: WebAccount) {
    fun update() {
        model._isLoggedIn.value = true
        model._isWebBusy.value = false
        model._statusMessage.value = "Account created & signed in as ${account.userName}"
    }
}
