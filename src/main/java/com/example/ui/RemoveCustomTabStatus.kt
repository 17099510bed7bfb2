/*
 * Removes the named tab from the profile repository, then confirms the removal in the status.
 */
package com.example.ui

class RemoveCustomTabStatus(private val model: CallViewModel, private val name: String) {
    fun update() {
        model.userProfileRepository.removeCustomTab(name)
        model._statusMessage.value = "Tab \"$name\" removed"
    }
}
