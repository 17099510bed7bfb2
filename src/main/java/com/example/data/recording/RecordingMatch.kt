package com.example.data.recording

import android.net.Uri

/** A matched recording file with its name and size. */
data class RecordingMatch(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long
)
