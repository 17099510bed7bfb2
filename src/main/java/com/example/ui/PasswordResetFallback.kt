/*
 * Tells the callback the reset failed, changing no view model state.
 */
package com.example.ui

class PasswordResetFallback(private val onResult: (Boolean) -> Unit) {
    fun update() {
        onResult(false)
    }
}
