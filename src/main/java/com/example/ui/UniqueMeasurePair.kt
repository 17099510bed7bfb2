/*
 * Packs the unique-only flag and the measure into the pair that buildFilterState expects.
 */
package com.example.ui

import com.example.data.model.CallMeasure

internal fun uniqueMeasurePair(unique: Boolean, measure: CallMeasure): Pair<Boolean, CallMeasure> =
    unique to measure
