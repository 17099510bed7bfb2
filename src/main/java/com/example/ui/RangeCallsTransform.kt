/*
 * Given start/end bounds, loads the repository's calls in that window and sends the filtered list
 * downstream, again each time the verification version changes.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.web.VerificationCalls

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class RangeCallsTransform(
    private val viewModel: CallViewModel
) {
// Re-emit when verification data changes.

    suspend operator fun invoke(collector: FlowCollector<List<CallRecordEntity>>, bounds: Pair<Long, Long>) {
        val (start, end) = bounds
        val calls = viewModel.repository.getCallsBetween(start, end)
        // combine emits only after both flows have emitted once, then on any change from either;
        // emitAll suspends for as long as the combined flow runs.
        collector.emitAll(combine(calls, VerificationCalls.version, rangeCallsCombiner()))
    }
}

// The version only triggers a re-emit; each list passes through RangeCallsFilter.
private fun rangeCallsCombiner(): suspend (List<CallRecordEntity>, Int) -> List<CallRecordEntity> =
    { calls, _ -> RangeCallsFilter().filterCalls(calls) }
