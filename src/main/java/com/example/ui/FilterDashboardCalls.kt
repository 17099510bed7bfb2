/*
 * Narrows dashboard calls to those passing every active filter, then can collapse them to the
 * newest call for each phone number.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity

internal fun filterDashboardCalls(
    calls: List<CallRecordEntity>,
    f: CallViewModel.FilterState
): List<CallRecordEntity> {
    // A null number or tab filter, or a blank query, switches that check off; the query matches
    // six text fields, ignoring case.
    val matched = calls.filter { call ->
        (f.numberFilter == null || call.phoneNumber == f.numberFilter) &&
                (f.tabFilter == null || call.customTab.equals(f.tabFilter, ignoreCase = true)) &&
                (f.query.isBlank() ||
                        call.callerName.contains(f.query, true) ||
                        call.clientName.contains(f.query, true) ||
                        call.phoneNumber.contains(f.query, true) ||
                        call.location.contains(f.query, true) ||
                        call.productService.contains(f.query, true) ||
                        call.summary.contains(f.query, true)) &&
                f.category.matches(call) &&
                f.measure.matches(call)
    }
    return if (f.uniqueOnly) {
        // The key is the normalized number, or the raw number when normalizing gives blank text.
        matched.groupingBy { CallRecordEntity.normalizeNumber(it.phoneNumber).ifBlank { it.phoneNumber } }
            .aggregate { _, acc: CallRecordEntity?, el, _ ->
                val prev = acc
                // On equal timestamps the first call seen is kept; the result is then sorted
                // newest first, while the other branch keeps input order.
                if (prev == null || el.timestamp > prev.timestamp) el else prev
            }
            .values.filterNotNull().sortedByDescending { it.timestamp }
    } else {
        matched
    }
}
