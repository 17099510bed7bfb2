/*
 * Turns the outcome of a push to the web into view model state. The branches are checked in order,
 * so a server sign-out always wins, even when announce is false. Otherwise an error or the sent
 * counts reach the status line only when announce is true, and nothing changes when it is false.
 */
package com.example.ui

import com.example.data.web.WebSync

class PushToWebStatus(private val outcome: WebSync.Outcome, private val model: CallViewModel, private val announce: Boolean) {
    fun update() {
        when {
            outcome.signedOut -> {
                model._isLoggedIn.value = false
                model._statusMessage.value = "Signed out by the server. Sign in again."
                model.autoSignInIfRemembered()
            }
            outcome.error != null && announce -> {
                model._statusMessage.value = outcome.error
            }
            announce -> {
                // For example, 1 call and 3 recordings gives "Sent 1 call and 3 recordings", while
                // 2 calls and none gives "Sent 2 calls".
                model._statusMessage.value = if (outcome.accepted == 0 && outcome.recordingsUploaded == 0) {
                    "Everything is already on the web"
                } else {
                    "Sent ${outcome.accepted} call${if (outcome.accepted == 1) "" else "s"}" +
                        if (outcome.recordingsUploaded > 0) " and ${outcome.recordingsUploaded} recording${if (outcome.recordingsUploaded == 1) "" else "s"}" else ""
                }
            }
        }
    }
}
