package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.model.DashboardStats

import kotlinx.coroutines.flow.FlowCollector

internal class StatsCollector<T>(
    private val collector: FlowCollector<DashboardStats>,
    private val viewModel: CallViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val value2 = value as List<CallRecordEntity>
        // Stats are recomputed from the whole list on each emission; nothing carries over.
        val input = viewModel.repository.calculateDashboardStats(value2)
        collector.emit(input)
    }
}
