/*
 * Marks the view model as not logged in by setting its logged-in flag to false.
 */
package com.example.ui

internal class WebTestSignedOut(private val model: CallViewModel) {
    suspend operator fun invoke() {
                    model._isLoggedIn.value = false
                }
}
