/*
 * Cold flow of start/end bounds: collecting it collects the range source through a
 * BoundsCollector, so nothing runs until a collector subscribes.
 */
package com.example.ui

import com.example.data.model.DateFilterRange

import kotlin.Pair

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BoundsFlow(
    private val source: Flow<DateFilterRange>
) : Flow<Pair<Long, Long>> {
    override suspend fun collect(collector: FlowCollector<Pair<Long, Long>>) {
        source.collect(BoundsCollector(collector))
    }
}
