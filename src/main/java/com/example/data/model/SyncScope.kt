package com.example.data.model

import java.util.Calendar

/**
 * How far back a call-log sync reads, and at most how many rows it reads.
 */
enum class SyncScope(val label: String, val maxRows: Int) {
    /** The last 7 days. */
    RECENT("Last 7 days", 1_200),

    /** From midnight on the first day of last month, so This month and Last month are filled. */
    FULL("Since last month", 5_000);

    fun startMillis(now: Long): Long = when (this) {
        RECENT -> now - 7L * 24 * 60 * 60 * 1000
        FULL -> Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.DAY_OF_MONTH, 1)
            add(Calendar.MONTH, -1)
        }.timeInMillis
    }
}
