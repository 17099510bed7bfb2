package com.example.ui

import com.example.data.contacts.ContactSaver
import com.example.data.model.CallRecordEntity

/** Reports a successful contact save and refreshes the selected call. */
suspend fun CallViewModel.saveCallerToContactsSaved(
    call: CallRecordEntity,
    updated: CallRecordEntity?,
    name: String,
    result: ContactSaver.SaveResult.Saved,
) {
    // Keep the bottom sheet in step with what was just saved.
    if (_selectedCall.value?.id == call.id && updated != null) _selectedCall.value = updated
    // Say which account it landed in.
    _statusMessage.value = "Saved $name to ${result.accountLabel}"
}
