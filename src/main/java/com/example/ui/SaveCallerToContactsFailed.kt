/*
 * Shows a failed contact save as a status message that includes the failure's reason.
 */
package com.example.ui

import com.example.data.contacts.ContactSaver

suspend fun CallViewModel.saveCallerToContactsFailed(result: ContactSaver.SaveResult.Failed) {
    _statusMessage.value = "Could not save contact: ${result.reason}"
}
