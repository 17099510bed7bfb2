/*
 * Builds a FilterState from separate inputs; the pair's first value becomes uniqueOnly and its
 * second becomes measure.
 */
package com.example.ui

import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure

internal fun buildFilterState(
    category: CallFilterCategory,
    numberFilter: String?,
    query: String,
    tabFilter: String?,
    uniqueAndMeasure: Pair<Boolean, CallMeasure>
) = CallViewModel.FilterState(
    category = category,
    numberFilter = numberFilter,
    query = query,
    tabFilter = tabFilter,
    uniqueOnly = uniqueAndMeasure.first,
    measure = uniqueAndMeasure.second,
)
