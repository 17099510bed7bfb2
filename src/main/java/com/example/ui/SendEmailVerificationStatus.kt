/*
 * Turns an email verification result into a status message: a success prompts the user to confirm
 * the email, and a failure shows its own message.
 */
package com.example.ui

import com.example.data.web.WebApi

suspend fun CallViewModel.sendEmailVerificationStatus(r: WebApi.Result<WebApi.VerifyInfo>) {
    _statusMessage.value = when (r) {
        is WebApi.Result.Success ->
            "Link sent. Open the email and tap \"Confirm my email\"."
        is WebApi.Result.Failure -> r.message
        // A signed-out result asks the user to sign in again rather than report an error.
        WebApi.Result.SignedOut -> "Sign in again first."
    }
}
