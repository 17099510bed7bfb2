package com.example.ui

import com.example.data.model.CallRecordEntity
import com.example.data.web.VerificationCalls

/**
 * Drops verification calls from a list of calls.
 */
class RangeCallsFilter {
    fun filterCalls(calls: List<CallRecordEntity>): List<CallRecordEntity> {
        // Keeps the input order, and an empty list yields an empty list.
        return calls.filter { !VerificationCalls.isVerificationCall(it) }
    }
}
