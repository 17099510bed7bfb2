/*
 * Turns each incoming list of tab count rows into one map and forwards it downstream, so there is
 * one emission per list.
 */
package com.example.data.repository

import com.example.data.db.TabCount
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

// Sums the counts per tab, grouping tab names case-insensitively.
internal class TabCountGroupCollector(
    private val collector: FlowCollector<Map<String, Int>>
) : FlowCollector<List<TabCount>> {
    override suspend fun emit(value: List<TabCount>) {
        // linkedMapOf keeps keys in order of first appearance, and buildMap preserves that order
        // in the emitted map.
        val grouped = linkedMapOf<String, MutableList<TabCount>>()

        for (item in value) {
            // Locale.ROOT makes the lowercasing independent of the device locale. For example,
            // rows "Hot"=2 and "hot"=3 merge into key "hot" with total 5.
            val key = item.tab.lowercase(Locale.ROOT)
            grouped.getOrPut(key) { mutableListOf() }.add(item)
        }

        // An empty input list yields an empty map, which is still emitted.
        val result = buildMap(grouped.size) {
            for ((key, rows) in grouped) {
                var total = 0
                for (row in rows) {
                    total += row.n
                }
                put(key, total)
            }
        }
        collector.emit(result)
    }
}
