/*
 * Wraps a flow of tab count rows so that each emitted list reaches collectors as a map of totals
 * keyed by lowercased tab name.
 */
package com.example.data.repository

import com.example.data.db.TabCount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TabCountFlow(
    private val flow: Flow<List<TabCount>>
) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        flow.collect(TabCountGroupCollector(collector))
    }
}
