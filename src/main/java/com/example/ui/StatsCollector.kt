/*
 * Flow collector that turns each emitted call list into dashboard stats through the view model's
 * repository and passes the result to the wrapped collector.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.model.DashboardStats

import kotlinx.coroutines.flow.FlowCollector

internal class StatsCollector(
    private val collector: FlowCollector<DashboardStats>,
    private val viewModel: CallViewModel
) : FlowCollector<List<CallRecordEntity>> {
    override suspend fun emit(value: List<CallRecordEntity>) {
        collector.emit(viewModel.repository.calculateDashboardStats(value))
    }
}
