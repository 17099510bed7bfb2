package com.example.ui

import com.example.data.contacts.ContactSaver

suspend fun CallViewModel.saveCallerToContactsFailed(result: ContactSaver.SaveResult) {
    // Result must be SaveResult.Failed, or the cast throws.
    _statusMessage.value = "Could not save contact: ${(result as ContactSaver.SaveResult.Failed).reason}"
}
