/*
 * Seeds the shared app database with one call inside yesterday's bounds and one just past them. It
 * then runs the briefing worker and checks the single notification it posts. The notification's
 * title and text must match what DailyBriefing.build gives for the calls stored between those
 * bounds. The tables are cleared first because other tests write to the same database instance.
 */
package com.example.data.briefing

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.example.data.db.AppDatabase
import com.example.data.model.CallRecordEntity
import com.example.data.runWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyBriefingWorkerTest {

    @Test
    fun postsYesterdaysBriefing() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val dao = AppDatabase.getDatabase(context).callDao()
        // Room's clearAllTables must not run on the main thread, so it is moved to the IO
        // dispatcher.
        withContext(Dispatchers.IO) { AppDatabase.getDatabase(context).clearAllTables() }
        val (start, end) = DailyBriefing.yesterdayBounds()
        // start + 3_600_000 is one hour into yesterday, so this call lies inside the bounds.
        val yesterday = CallRecordEntity(callerName = "Asha", phoneNumber = "+919800000001", timestamp = start + 3_600_000, durationSeconds = 125)
        dao.insertCall(yesterday)
        // end + 60_000 is one minute after yesterday ends, so this copy must be left out of the
        // briefing.
        dao.insertCall(yesterday.copy(phoneNumber = "+919800000002", timestamp = end + 60_000))

        assertEquals(WorkInfo.State.SUCCEEDED, runWork(context, DailyBriefingWorker::class.java))
        // The expected text is built from the DAO's own in-range rows, so the test ties the worker
        // to build rather than to fixed wording.
        val expected = DailyBriefing.build(dao.getCallsBetweenOnce(start, end), start)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(expected.title, posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(expected.headline, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Only the call inside the bounds is counted, so the headline opens with "1 calls".
        assertEquals("1 calls", expected.headline.substringBefore(" ·"))
    }
}
