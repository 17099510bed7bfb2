package com.example.data.recording

import android.net.Uri

/** A file listed through the Storage Access Framework. */
data class SafFileItem(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long
)
