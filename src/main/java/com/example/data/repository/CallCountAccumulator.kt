package com.example.data.repository

import kotlin.jvm.internal.Ref

/**
 * Adds the call count stored for [stored] to [totalCount].
 */
internal class CallCountAccumulator(
    private val totalCount: Ref.IntRef,
    private val callRepository: CallRepository
) {
    suspend operator fun invoke(stored: String) {
        // Each call adds to the shared total, so repeated numbers count again.
        totalCount.element += callRepository.callDao.countCallsForNumber(stored)
    }
}
