/*
 * Sets the success status first, then passes true to the callback.
 */
package com.example.ui

class PasswordResetSuccess(private val model: CallViewModel, private val onResult: (Boolean) -> Unit) {
    fun update() {
        model._statusMessage.value = "Password reset successfully! Now sign in."
        onResult(true)
    }
}
