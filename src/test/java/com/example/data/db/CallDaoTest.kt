/*
 * Checks the call DAO against the app database: reads by date range, call counts per custom tab,
 * and the web sync queue. The queue is driven through pending, synced and rejected states as calls
 * are marked, edited and reset. Each test works from the row ids returned by insertCall.
 */
package com.example.data.db

import com.example.data.model.CallRecordEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallDaoTest {
    private lateinit var dao: CallDao

    @Before
    fun setUp() = runBlocking {
        val db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
        // The database is cached across tests, so each starts from an empty table.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        dao = db.callDao()
    }

    /**
     * Returns the row id from insertCall, which the sync tests pass to the mark and fetch calls;
     * the tab defaults to empty and the state to PENDING.
     */
    private suspend fun store(number: String, timestamp: Long, tab: String = "", state: String = "PENDING"): Long =
        dao.insertCall(CallRecordEntity(callerName = "", phoneNumber = number, timestamp = timestamp, customTab = tab, webSyncState = state))

    @Test
    fun storedCallsReadBackByDateRangeAndTabCounts() = runBlocking {
        store("111", 1_000, "Family")
        store("222", 2_000, "Family")
        // This call has an empty tab, and the expected counts below hold only Family and Supplier,
        // so untabbed calls are not counted.
        store("333", 3_000)
        store("444", 4_000, "Supplier")

        // Both bounds are inclusive and the newest call comes first.
        assertEquals(listOf("333", "222"), dao.getCallsBetween(2_000, 3_000).first().map { it.phoneNumber })
        // Compared as sets, so the order of the count rows does not matter.
        assertEquals(setOf(TabCount("Family", 2), TabCount("Supplier", 1)), dao.tabCallCounts().first().toSet())
    }

    @Test
    fun webSyncStateQueries() = runBlocking {
        val a = store("111", 1_000)
        val b = store("222", 2_000)
        val c = store("333", 3_000)
        // An unknown state is still sent.
        store("444", 4_000, state = "FAILED")
        // All four count as pending, the FAILED one included.
        assertEquals(4, dao.countPendingWebSync().first())

        dao.markWebSynced(listOf(a, b), now = 9_000)
        dao.markWebRejected(c, "bad number")
        // Two marked synced and one rejected leave 4 - 2 - 1 = 1 pending, the FAILED call.
        assertEquals(1, dao.countPendingWebSync().first())
        assertEquals(listOf("444"), dao.getCallsPendingWebSync(10).map { it.phoneNumber })
        val synced = dao.getCallById(a)!!
        // markWebSynced writes the state SYNCED and stores the given now value as the sync time.
        assertEquals("SYNCED" to 9_000L, synced.webSyncState to synced.webSyncedAt)

        // An edit puts a synced call back in the queue; a rejected one stays out until reset.
        dao.setCustomTab(b, "Supplier")
        // The pending queue is newest first: 444 at 4_000 ms comes before the edited 222 at 2_000
        // ms.
        assertEquals(listOf("444", "222"), dao.getCallsPendingWebSync(10).map { it.phoneNumber })
        dao.resetWebSyncState()
        // The reset brings back the synced and the rejected calls, so all four are pending again.
        assertEquals(4, dao.countPendingWebSync().first())
    }
}
