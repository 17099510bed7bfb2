package com.example.data.model

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelRulesTest {
    private fun millis(y: Int, mo: Int, d: Int, h: Int = 0): Long =
        LocalDateTime.of(y, mo, d, h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun syncScopeWindows() {
        val now = millis(2024, 3, 31, 15)
        assertEquals(now - 7L * 24 * 60 * 60 * 1000, SyncScope.RECENT.startMillis(now))
        // FULL starts at midnight on the first of last month, also across a year end.
        assertEquals(millis(2024, 2, 1), SyncScope.FULL.startMillis(now))
        assertEquals(millis(2023, 12, 1), SyncScope.FULL.startMillis(millis(2024, 1, 15, 9)))
    }
}
