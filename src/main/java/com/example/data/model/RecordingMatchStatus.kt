package com.example.data.model

/** Connected calls (duration above 0) and how many of them have a recording linked. */
data class RecordingMatchStatus(
    val connectedCalls: Int = 0,
    val callsWithRecordingsSynced: Int = 0
)
