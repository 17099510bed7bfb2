/*
 * Shows a status line saying whether the number was marked personal or business.
 */
package com.example.ui

class MarkNumberAsPersonalStatus(private val model: CallViewModel, private val isPersonal: Boolean) {
    fun update() {
        model._statusMessage.value = if (isPersonal) "Number marked as personal" else "Number marked as business"
    }
}
