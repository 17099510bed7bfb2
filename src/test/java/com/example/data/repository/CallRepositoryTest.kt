/*
 * Tests CallRepository over an in-memory Room database, with test content providers serving a call
 * log, one contact and document trees of recording files. Each test sets the rows a provider
 * should serve through its companion fields and then calls the repository, which reads them
 * through the content resolver. The tests cover call log import with contact names, linking
 * recording files to calls, dashboard statistics, the sync window start, and marking a number
 * personal.
 */
package com.example.data.repository

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.room.Room
import com.example.data.db.AppDatabase
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallRecordEntity
import com.example.data.model.SyncScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase
    private lateinit var repository: CallRepository
    /**
     * Taken once per test instance, so every timestamp in a test is measured from the same
     * instant.
     */
    private val now = System.currentTimeMillis()
    private val hour = 60 * 60 * 1000L

    @Before
    fun setUp() {
        // A fresh in-memory database for each test, closed in tearDown, so no rows carry over
        // between tests.
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        repository = CallRepository(db.callDao())
    }

    @After
    fun tearDown() = db.close()

    /**
     * Builds a call one hour old with the name Unknown Caller unless told otherwise.
     */
    private fun call(number: String, type: String, sec: Int, at: Long = now - hour, name: String = "Unknown Caller") =
        CallRecordEntity(callerName = name, phoneNumber = number, callType = type, durationSeconds = sec, timestamp = at)

    /**
     * Reads every stored call through the range 0 to Long.MAX_VALUE and sorts it oldest first, so
     * the assertions can list calls in time order.
     */
    private fun stored() = runBlocking { db.callDao().getCallsBetweenOnce(0, Long.MAX_VALUE) }.sortedBy { it.timestamp }

    @Test
    fun importCallLogsStoresNewCallsOnceAndNamesThemFromContacts() = runBlocking {
        // Each row follows HostCallLog's column order: number, cached name, type, duration, date,
        // _id. The last row is 30 days old, outside the seven-day RECENT window.
        HostCallLog.rows = listOf(
            arrayOf<Any?>("9876543210", null, CallLog.Calls.INCOMING_TYPE, 42, now - 3 * hour, 1L),
            arrayOf<Any?>("9000000002", "Ravi", CallLog.Calls.OUTGOING_TYPE, 0, now - 2 * hour, 2L),
            arrayOf<Any?>("9000000003", null, CallLog.Calls.REJECTED_TYPE, 0, now - hour, 3L),
            arrayOf<Any?>("9000000004", null, CallLog.Calls.INCOMING_TYPE, 9, now - 30L * 24 * hour, 4L)
        )
        Robolectric.setupContentProvider(HostCallLog::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(HostContacts::class.java, ContactsContract.AUTHORITY)
        // With READ_CONTACTS granted, the first row, which has no cached name, takes "Asha Rao"
        // from HostContacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        // 4 rows minus the 30-day-old one gives 3; the second import finds all three already
        // stored and adds none.
        assertEquals(3, repository.importCallLogs(app, SyncScope.RECENT))
        assertEquals(0, repository.importCallLogs(app, SyncScope.RECENT))
        // The rejected call is stored as MISSED, and a number with no cached name and no contact
        // becomes Unknown Caller.
        assertEquals(
            listOf(
                listOf("9876543210", "Asha Rao", "INCOMING", 42, now - 3 * hour),
                listOf("9000000002", "Ravi", "OUTGOING", 0, now - 2 * hour),
                listOf("9000000003", "Unknown Caller", "MISSED", 0, now - hour)
            ),
            stored().map { listOf(it.phoneNumber, it.callerName, it.callType, it.durationSeconds, it.timestamp) }
        )
    }

    @Test
    fun matchRecordingsLinksTheFileNamedForTheCall() = runBlocking {
        val dao = db.callDao()
        dao.insertCall(call("9876543210", "INCOMING", 60, at = now - hour))
        // Each triple is document id, display name and last modified. "other" names a different
        // number, and "late" was written two hours after the call, so only "ours" fits: it was
        // modified 70 s after the 60 s call began.
        HostDocuments.files = listOf(
            Triple("other", "Call_9123456789_x.m4a", now - hour + 70_000),
            Triple("ours", "Call_9876543210_x.m4a", now - hour + 70_000),
            Triple("late", "Call_9876543210_y.m4a", now + hour)
        )
        val tree = grantedFolder()

        // matchRecordings returns how many calls it linked.
        assertEquals(1, repository.matchRecordings(app, tree.toString()))
        // The stored link is the document URI built from the tree and the matched document id.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "ours").toString(), stored().single().recordingUri)
    }

    @Test
    fun calculateDashboardStatsCountsAMixedDay() {
        // The only call that is analysed, HOT and has a recording.
        val hot = call("9000000001", "INCOMING", 60, name = "Asha").copy(isAnalyzed = true, leadTemperature = "HOT", recordingUri = "file:///a.m4a")
        val stats = repository.calculateDashboardStats(
            listOf(
                hot,
                call("9000000001", "OUTGOING", 120, name = "Asha"),
                call("9000000002", "OUTGOING", 0),
                call("9000000003", "MISSED", 0),
                call("9000000004", "INCOMING", 30).copy(isPersonal = true)
            )
        )
        // The 120 s outgoing call counts as outgoing, while the 0 s outgoing call counts as not
        // connected.
        assertEquals(listOf(2, 1, 1, 1, 5), listOf(stats.incomingCount, stats.outgoingCount, stats.missedCount, stats.notConnectedCount, stats.totalCallsCount))
        assertEquals(listOf(4, 2, 1), listOf(stats.totalCallers, stats.incomingLeads, stats.outgoingLeads))
        // 60 + 120 + 0 + 0 + 30 = 210 s in total; 210 / 3 calls with a non-zero duration = 70 s on
        // average.
        assertEquals(listOf(210L, 70L), listOf(stats.totalDuration, stats.avgDuration))
        assertEquals(120 to "Asha", stats.longestCall to stats.longestCaller)
        assertEquals(listOf(1, 0, 0, 3, 1), listOf(stats.analyzedCount, stats.pendingCount, stats.failedCount, stats.noRecordingCount, stats.hotLeadsCount))
        // Of the five calls, the personal one is left out of work, giving 4.
        assertEquals(5 to 4, stats.tabBreakdowns.getValue(CallFilterCategory.ALL).let { it.calls to it.work })
    }

    @Test
    fun syncWindowStartsAtTheNewestStoredCallExceptForFull() {
        val floor = SyncScope.RECENT.startMillis(now)
        // A newest stored call inside the RECENT window becomes the start.
        assertEquals(now - hour, CallRepository.syncWindowStart(SyncScope.RECENT, now - hour, now))
        // A newest call older than the window is clamped up to the window floor.
        assertEquals(floor, CallRepository.syncWindowStart(SyncScope.RECENT, floor - hour, now))
        // With no stored call, the window floor is used.
        assertEquals(floor, CallRepository.syncWindowStart(SyncScope.RECENT, null, now))
        // FULL ignores the newest stored call and always starts at its own window start.
        assertEquals(SyncScope.FULL.startMillis(now), CallRepository.syncWindowStart(SyncScope.FULL, now - hour, now))
    }

    @Test
    fun aLinkedFileIsNeverLinkedAgainAndALinkedCallIsLeftAlone() = runBlocking {
        val tree = grantedFolder()
        // The link that the "ours" file would get, already held by an older call below.
        val linked = DocumentsContract.buildDocumentUriUsingTree(tree, "ours").toString()
        val dao = db.callDao()
        // This call already has a recording, which must be kept. The unlinked call at +1000 ms
        // could take the file, but the file is already linked, so nothing is linked and the count
        // is 0.
        dao.insertCall(call("9876543210", "INCOMING", 60, at = now - hour).copy(recordingUri = "file:///kept.m4a"))
        dao.insertCall(call("9876543210", "INCOMING", 60, at = now - hour - 1000).copy(recordingUri = linked))
        dao.insertCall(call("9876543210", "INCOMING", 60, at = now - hour + 1000))
        HostDocuments.files = listOf(Triple("ours", "Call_9876543210_x.m4a", now - hour + 70_000))

        assertEquals(0, repository.matchRecordings(app, tree.toString()))
        // Oldest first: the already-linked call, then the kept one, then the one still without a
        // recording.
        assertEquals(listOf(linked, "file:///kept.m4a", null), stored().map { it.recordingUri })
        // Without the folder grant the folder is not read at all.
        HostDocuments.files = listOf(Triple("fresh", "Call_9876543210_z.m4a", now - hour + 70_000))
        // The fresh file would fit the unlinked call, but with the grant released, nothing is
        // linked.
        app.contentResolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(0, repository.matchRecordings(app, tree.toString()))
    }

    @Test
    fun personalCallsFollowTheNumberAndStayOutOfLeadCounts() = runBlocking {
        val dao = db.callDao()
        // This spelling and the two below carry the same ten digits once the country code, leading
        // zero and separators are dropped.
        dao.insertCall(call("+91 98765-43210", "INCOMING", 10))
        dao.insertCall(call("9876543210", "OUTGOING", 20, at = now - 2 * hour))
        dao.insertCall(call("9000000001", "OUTGOING", 30, at = now - 3 * hour))
        repository.setPersonalForNumber("098765 43210", true)
        // Oldest first: 9000000001 stays work, and both spellings of 9876543210 are now personal.
        assertEquals(listOf(false, true, true), stored().map { it.isPersonal })
        assertEquals(2, repository.countCallsForNumber("9876543210"))

        val personal = call("9000000005", "INCOMING", 60).copy(isPersonal = true, customTab = "Family", isAnalyzed = true, leadTemperature = "HOT")
        val stats = repository.calculateDashboardStats(listOf(personal))
        // Although this call is flagged analysed, HOT and filed under Family, being personal keeps
        // it out of the analysed, hot, no-tag and custom tab counts.
        assertEquals(listOf(1, 0, 0, 0, 0), listOf(stats.personalCount, stats.analyzedCount, stats.hotLeadsCount, stats.noTagCount, stats.customCounts.size))
        assertEquals(0, stats.tabBreakdowns.getValue(CallFilterCategory.INCOMING).work)
    }

    /**
     * Registers the document provider, builds the tree URI for "root" and takes a persistable read
     * grant on it, which matchRecordings needs before it reads the folder.
     */
    private fun grantedFolder(): Uri {
        Robolectric.setupContentProvider(HostDocuments::class.java, HostDocuments.AUTHORITY)
        val tree = DocumentsContract.buildTreeDocumentUri(HostDocuments.AUTHORITY, "root")
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return tree
    }
}

/** The host's call log: rows of number, cached name, type, duration, date, _id; honours date >= ?, limit and offset. */
class HostCallLog : ReadOnlyProvider() {
    /**
     * Rows are kept in the companion because the provider instance is created by Robolectric
     * rather than by the test.
     */
    companion object { var rows: List<Array<Any?>> = emptyList() }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The first selection argument is the lower date bound. OFFSET_PARAM_KEY and
        // LIMIT_PARAM_KEY must both be on the URI, or the !! calls throw.
        val from = args!![0].toLong()
        val offset = uri.getQueryParameter(CallLog.Calls.OFFSET_PARAM_KEY)!!.toInt()
        val limit = uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY)!!.toInt()
        return MatrixCursor(projection).apply {
            // Keeps rows dated at or after the bound, sorts them newest first by the date column,
            // then skips the offset and takes at most limit rows.
            rows.filter { it[4] as Long >= from }.sortedByDescending { it[4] as Long }.drop(offset).take(limit).forEach { addRow(it) }
        }
    }
}

/** The host's contacts: one saved number. */
class HostContacts : ReadOnlyProvider() {
    /**
     * Matches only when the lookup URI's last segment is exactly 9876543210, and then returns one
     * row with one value, so the projection must have one column.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { if (uri.lastPathSegment == "9876543210") addRow(arrayOf("Asha Rao")) }
}

/** A document tree whose root holds [files] (document id, display name, last modified). */
class HostDocuments : ReadOnlyProvider() {
    companion object {
        const val AUTHORITY = "com.example.test.documents"
        var files: List<Triple<String, String, Long>> = emptyList()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            for ((id, name, modified) in files) {
                // The projection must not be null; any column not named here, such as a size, gets
                // 1000L.
                addRow(projection!!.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> id
                        Document.COLUMN_DISPLAY_NAME -> name
                        Document.COLUMN_LAST_MODIFIED -> modified
                        Document.COLUMN_MIME_TYPE -> "audio/mp4"
                        else -> 1000L
                    }
                })
            }
        }
}

/**
 * Base for the test providers: onCreate succeeds and every write does nothing, so subclasses only
 * implement query.
 */
abstract class ReadOnlyProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
