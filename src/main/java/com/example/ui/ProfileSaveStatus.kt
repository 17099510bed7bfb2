/*
 * Applies the result of a web profile save. On success it stores the returned verify info and
 * reports "Saved". On failure or sign-out it only reports that the save stayed on the phone.
 */
package com.example.ui

import com.example.data.web.WebApi

internal class ProfileSaveStatus(private val r: WebApi.Result<WebApi.VerifyInfo>, private val model: CallViewModel) {
    suspend operator fun invoke() {
            when (r) {
                is WebApi.Result.Success -> {
                    model._verifyInfo.value = r.value
                    model._statusMessage.value = "Saved"
                }
                is WebApi.Result.Failure -> {
                    model._statusMessage.value = "Saved on this phone. Not on the web: ${r.message}"
                }
                // SignedOut is matched by equality, not by type, and carries no data to read.
                WebApi.Result.SignedOut -> {
                    model._statusMessage.value = "Saved on this phone. Sign in again to save it on the web."
                }
            }
        }
}
