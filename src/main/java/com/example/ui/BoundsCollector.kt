/*
 * Maps each date filter range to a start/end pair through CallViewModel.boundsFor, reading the
 * clock at every emit, and forwards the pair downstream.
 */
package com.example.ui

import com.example.data.model.DateFilterRange

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class BoundsCollector(
    private val collector: FlowCollector<Pair<Long, Long>>
) : FlowCollector<DateFilterRange> {
    override suspend fun emit(value: DateFilterRange) {
        collector.emit(CallViewModel.boundsFor(value, System.currentTimeMillis()))
    }
}
