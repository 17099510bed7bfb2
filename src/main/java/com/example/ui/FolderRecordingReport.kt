/*
 * Reports the newest recording file found in a folder to the callback as name, modified time and
 * size. When there is no file, it passes the given fallback text instead.
 */
package com.example.ui

import com.example.data.recording.SafFileItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class FolderRecordingReport(private val newest: SafFileItem?, private val onResult: (String) -> Unit, private val fallback: String?) {
    suspend operator fun invoke() {
            if (newest != null) {
                // Locale.US keeps the month name and the AM/PM marker in English whatever the
                // device language is.
                val fmt = SimpleDateFormat("dd MMM, hh:mm a", Locale.US)
                val time = fmt.format(Date(newest.lastModifiedMs))
                onResult("Found: ${newest.name} ($time, ${newest.sizeBytes / 1024} KB)")
            } else {
                // A null fallback falls through to the built-in hint about turning on auto call
                // recording.
                onResult(fallback
                    ?: "No recording found yet. Check auto call recording is on in your phone's dialer.")
            }
        }
}
