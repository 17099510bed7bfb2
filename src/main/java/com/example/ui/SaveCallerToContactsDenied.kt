/*
 * Tells the user that contacts permission is needed before the number can be saved.
 */
package com.example.ui

suspend fun CallViewModel.saveCallerToContactsDenied() {
    _statusMessage.value = "Contacts permission is needed to save this number"
}
