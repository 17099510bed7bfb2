/*
 * Reports a signed-out account as a web error and clears the busy flag.
 */
package com.example.ui

internal class SignedOutUpdate(
    private val model: CallViewModel
) {
    fun execute() {
        model._webError.value = "That account has been signed out. Ask your administrator."
        model._isWebBusy.value = false
    }
}
