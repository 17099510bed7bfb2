/*
 * Summarises each call list as a recording match status and forwards it downstream.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.model.RecordingMatchStatus

import kotlinx.coroutines.flow.FlowCollector

internal class StatusCollector(
    private val collector: FlowCollector<RecordingMatchStatus>
) : FlowCollector<List<CallRecordEntity>> {
    override suspend fun emit(value: List<CallRecordEntity>) {
        // Calls with zero or negative duration are dropped before both counts.
        val calls = value.filter { it.durationSeconds > 0 }
        val connectedCalls = calls.size
        // Null, empty or whitespace-only URIs count as unsynced, so three connected calls with one
        // blank URI give (3, 2).
        val callsWithRecordingsSynced = calls.count { !it.recordingUri.isNullOrBlank() }
        val recordingMatchStatus = RecordingMatchStatus(
            connectedCalls,
            callsWithRecordingsSynced
        )
        collector.emit(recordingMatchStatus)
    }
}
