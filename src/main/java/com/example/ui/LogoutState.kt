/*
 * Returns the view model to its signed-out home state and clears web messages.
 */
package com.example.ui

internal fun CallViewModel.resetAfterLogout() {
    _isLoggedIn.value = false
    _isWebBusy.value = false
    _currentScreen.value = CallViewModel.SCREEN_HOME
    clearWebMessages()
}
