package com.example.ui

import com.example.data.model.DateFilterRange

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

internal class BoundsCollector<T>(
    private val collector: FlowCollector<Pair<Long, Long>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val value2 = value as DateFilterRange
        // The clock is read on every emission, so bounds reflect when each filter arrives.
        val boundsFor = CallViewModel.boundsFor(value2, System.currentTimeMillis())
        collector.emit(boundsFor)
    }
}
