package com.example.ui.components

/**
 * recordingWarning defaults to null, so brands without one may omit it.
 */
data class PhoneBrand(
    val key: String,
    val label: String,
    val recordingSteps: String,
    val batterySteps: String,
    val recordingWarning: String? = null
)
