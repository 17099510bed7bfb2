/*
 * Cold flow of dashboard stats: collecting it collects the call-list source through a
 * StatsCollector, so stats are recomputed for each list the source emits.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.model.DashboardStats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatsFlow(
    private val source: Flow<List<CallRecordEntity>>,
    private val viewModel: CallViewModel
) : Flow<DashboardStats> {
    override suspend fun collect(collector: FlowCollector<DashboardStats>) {
        source.collect(StatsCollector(collector, viewModel))
    }
}
