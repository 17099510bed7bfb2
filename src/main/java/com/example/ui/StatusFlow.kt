/*
 * Adapts a flow of call record lists into a flow of recording match statuses. Each collection
 * collects upstream and hands every emitted list to a StatusCollector that wraps the downstream
 * collector.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.model.RecordingMatchStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatusFlow(private val upstream: Flow<List<CallRecordEntity>>) : Flow<RecordingMatchStatus> {
    override suspend fun collect(collector: FlowCollector<RecordingMatchStatus>) {
        upstream.collect(StatusCollector(collector))
    }
}
