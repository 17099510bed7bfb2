/*
 * Writes an info log line under one tag for each recording-scan event: a user folder configured,
 * an early stop when that folder is unreadable, and the counts seen and matched.
 */
package com.example.data.importer

import android.util.Log

/** Logs how each recording scan went. */
object RecordingMatchTelemetry {
    private const val TAG = "RecordingMatchTelemetry"

    fun recordSafUriConfigured() {
        Log.i(TAG, "recording scan: user folder configured")
    }

    fun recordSafEarlyReturn(callsSeen: Int, callsMatched: Int) {
        Log.i(TAG, "recording scan: user folder not readable, calls=$callsSeen matched=$callsMatched")
    }

    fun recordMatchOutcome(callsSeen: Int, callsMatched: Int) {
        Log.i(TAG, "recording scan: calls=$callsSeen matched=$callsMatched")
    }
}
