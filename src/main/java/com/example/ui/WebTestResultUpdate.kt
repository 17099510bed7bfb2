/*
 * Stores the web test message for display and clears the web busy flag in one step.
 */
package com.example.ui

internal class WebTestResultUpdate(private val model: CallViewModel, private val message: String) {
    suspend operator fun invoke() {
            model._webTestResult.value = message
            model._isWebBusy.value = false
        }
}
