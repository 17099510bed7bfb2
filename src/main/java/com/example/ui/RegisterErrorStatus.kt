/*
 * Sets a fixed registration error and clears the busy flag.
 */
package com.example.ui

class RegisterErrorStatus(private val model: CallViewModel) {
    fun update() {
        model._webError.value = "Unable to create account. Try again."
        model._isWebBusy.value = false
    }
}
