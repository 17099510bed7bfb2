package com.example.ui

import android.app.Application
import android.content.Intent

import com.example.data.briefing.DailyBriefing

/**
 * Opens a share chooser with the briefing, pre-addressed to the owner's own email addresses
 * when they are set.
 */
suspend fun CallViewModel.shareYesterdaySummary(briefing: DailyBriefing.Briefing) {
    // The application context has no activity task, so the chooser needs FLAG_ACTIVITY_NEW_TASK.
    val context = getApplication<Application>()
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, briefing.title)
        putExtra(Intent.EXTRA_TEXT, briefing.body)
        putExtra(Intent.EXTRA_HTML_TEXT, briefing.html)
        // Pre-fill the owner's own addresses so the summary lands where it will actually be read.
        val to = listOfNotNull(
            userProfile.value.primaryEmail.ifBlank { null },
            userProfile.value.secondaryEmail.ifBlank { null },
        )
        // When both addresses are blank, EXTRA_EMAIL is left out entirely.
        if (to.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
    }
    try {
        context.startActivity(
            Intent.createChooser(send, "Send call summary").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        // Any exception from startActivity becomes a status message, not a crash.
        _statusMessage.value = "Nothing installed to share the summary with"
    }
}
