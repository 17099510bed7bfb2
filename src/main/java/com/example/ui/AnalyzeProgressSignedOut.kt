/*
 * Marks a call as failed with a prompt to sign in and retry.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity

internal fun CallViewModel.setSignedOutProgress(call: CallRecordEntity) {
    setProgress(call.id, "failed", "Signed out. Sign in again, then tap Analyse.")
}
