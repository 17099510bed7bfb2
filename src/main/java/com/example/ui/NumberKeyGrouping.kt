/*
 * A Grouping of calls by phone number, keyed by the same rule filterDashboardCalls uses.
 */
package com.example.ui

import com.example.data.model.CallRecordEntity

import kotlin.collections.Grouping

internal class NumberKeyGrouping(
    private val source: Iterable<CallRecordEntity>
) : Grouping<CallRecordEntity, String> {

    override fun sourceIterator(): Iterator<CallRecordEntity> = source.iterator()

    /**
     * Falls back to the raw number when the normalized form is blank.
     */
    override fun keyOf(element: CallRecordEntity): String =
        CallRecordEntity.normalizeNumber(element.phoneNumber).ifBlank { element.phoneNumber }
}
