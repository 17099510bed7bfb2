package com.example.ui

internal class CallViewModelTestWebConnection1Message1(private val model: CallViewModel) {
    suspend operator fun invoke() {
                    // This only marks the user as signed out and leaves all other state unchanged.
                    model._isLoggedIn.value = false
                }
}
