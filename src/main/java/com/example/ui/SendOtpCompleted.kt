/*
 * Finishes an OTP send by passing null to the caller's callback.
 */
package com.example.ui

suspend fun CallViewModel.sendOtpCompleted(onResult: (String?) -> Unit) {
    onResult(null)
}
