package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.DateFilterRange
import java.util.Calendar
import kotlinx.coroutines.flow.StateFlow

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var uniqueOnly: StateFlow<Boolean>

    private lateinit var measure: StateFlow<CallMeasure>

    companion object {
        // Uses the default time zone. Days are stepped back as calendar days, so the result stays
        // at midnight across month and year ends.
        private fun midnight(now: Long, daysBack: Int): Long = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, -daysBack)
        }.timeInMillis

        private fun monthStart(now: Long, monthsBack: Int): Long =
            Calendar.getInstance().apply {
                timeInMillis = midnight(now, 0)
                set(Calendar.DAY_OF_MONTH, 1)
                // Day is set to 1 before stepping back, so the month shift never clamps. From 31
                // March, adding -1 month first would land on 28 or 29 February.
                add(Calendar.MONTH, -monthsBack)
            }.timeInMillis

        fun boundsFor(range: DateFilterRange, now: Long): Pair<Long, Long> {
            val startOfToday = midnight(now, 0)
            return when (range) {
                DateFilterRange.TODAY -> startOfToday to now
                // Each end is one millisecond before the next range starts, so ends are inclusive
                // and adjacent ranges never overlap.
                DateFilterRange.YESTERDAY -> midnight(now, 1) to (startOfToday - 1)
                DateFilterRange.DAY_BEFORE_YESTERDAY -> midnight(now, 2) to (midnight(now, 1) - 1)
                DateFilterRange.THIS_WEEK -> {
                    val cal = Calendar.getInstance().apply { timeInMillis = startOfToday }
                    // Days since Monday; DAY_OF_WEEK runs from Sunday (1) to Saturday (7).
                    val sinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
                    // Sunday gives (1 + 5) % 7 = 6 days back and Monday gives 0, so the week
                    // always starts at Monday midnight.
                    midnight(now, sinceMonday) to now
                }
                DateFilterRange.THIS_MONTH -> monthStart(now, 0) to now
                DateFilterRange.LAST_MONTH -> monthStart(now, 1) to (monthStart(now, 0) - 1)
            }
        }
    }

    private data class FilterState(
        val category: CallFilterCategory,
        val numberFilter: String?,
        val query: String,
        val tabFilter: String?,
        val uniqueOnly: Boolean,
        val measure: CallMeasure,
    )
}
