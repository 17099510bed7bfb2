/*
 * Runs the call sync worker end to end over one call log row and a folder holding its recording.
 * The recording's bytes are readable text, the folder is saved in the user profile with a read
 * grant, the device is set online, and the analysis endpoint URL is passed as a system property.
 * The result is the single stored call, which is checked for its linked recording and analysis
 * fields, or for the failure reason when the endpoint refuses the key.
 */
package com.example.data.sync

import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.work.WorkInfo
import com.example.data.db.AppDatabase
import com.example.data.goOnline
import com.example.data.model.CallRecordEntity
import com.example.data.repository.HostCallLog
import com.example.data.repository.ReadOnlyProvider
import com.example.data.repository.UserProfileRepository
import com.example.data.runWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallSyncWorkerTest {

    /** Runs the worker over one logged call whose recording is in the folder, with the AI at [aiUrl]. */
    private fun runOverALoggedCall(aiUrl: String): CallRecordEntity = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val db = AppDatabase.getDatabase(app)
        // The shared database is cleared so that single() below sees only this run's call.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        val callAt = System.currentTimeMillis() - 3_600_000
        HostCallLog.rows = listOf(arrayOf<Any?>("9876543210", "Ravi", CallLog.Calls.INCOMING_TYPE, 125, callAt, 1L))
        Robolectric.setupContentProvider(HostCallLog::class.java, CallLog.AUTHORITY)
        // The call lasts 125 s, so a file modified 130 s after it began was written 5 s after it
        // ended.
        RecordingFolder.modified = callAt + 130_000
        Robolectric.setupContentProvider(RecordingFolder::class.java, RecordingFolder.AUTHORITY)
        val folder = DocumentsContract.buildTreeDocumentUri(RecordingFolder.AUTHORITY, "root")
        // The recording holds readable text, which the AI stand-in takes as the call's transcript.
        shadowOf(app.contentResolver).registerInputStreamSupplier(RecordingFolder.uri()) { RecordingFolder.BYTES.inputStream() }
        app.contentResolver.takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The worker finds the folder through the saved profile, so the grant taken above must
        // already be in place.
        UserProfileRepository(app).setRecordingFolder(folder.toString(), "Recordings")
        goOnline(app)
        // The property is set only around runWork and cleared in finally, so a failed assertion
        // does not leave the URL set for later tests.
        System.setProperty("GEMINI_API_URL", aiUrl)
        try {
            assertEquals(WorkInfo.State.SUCCEEDED, runWork(app, CallSyncWorker::class.java))
        } finally {
            System.clearProperty("GEMINI_API_URL")
        }
        // single() fails if the worker stored no call or more than one.
        db.callDao().getCallsBetweenOnce(0, Long.MAX_VALUE).single()
    }

    @Test
    fun aRunImportsTheCallLinksItsRecordingAndAnalysesIt() {
        val call = runOverALoggedCall("http://127.0.0.1:8766")
        assertEquals(RecordingFolder.uri().toString(), call.recordingUri)
        // These values are the ones stated in the text of BYTES.
        assertEquals(
            listOf(true, "Buy", "50 units", "steel pipes", "Surat", "Rs 85000", "HOT"),
            listOf(call.isAnalyzed, call.requirement, call.quantity, call.productService, call.location, call.budget, call.leadTemperature)
        )
    }

    @Test
    fun aKeyTheServiceRefusesIsStoredAsTheCallsReason() {
        // The second AI stand-in (.ci/run, port 8769) takes another key than the tests' GEMINI_API_KEY.
        val call = runOverALoggedCall("http://127.0.0.1:8769")
        // A refused key leaves the call unanalysed, marks it failed and stores the service's
        // reason text.
        assertEquals(listOf(false, true, "Invalid API key"), listOf(call.isAnalyzed, call.isAnalysisFailed, call.failureReason))
    }
}

/** A document tree whose root holds one call recording, [NAME]. */
class RecordingFolder : ReadOnlyProvider() {
    companion object {
        const val AUTHORITY = "com.example.test.recordings"
        const val NAME = "Call_9876543210.m4a"
        /**
         * padEnd(4096) fills the text with spaces to 4096 characters, so the byte array, which
         * query reports as the size, is 4096 bytes long.
         */
        val BYTES = "Hello, this is Ravi. We need 50 units of steel pipes in Surat this week, budget Rs 85000, paid on delivery."
            .padEnd(4096).toByteArray()
        /**
         * Set by each run before the worker queries the folder.
         */
        var modified = 0L
        /**
         * NAME serves as the document id, so this matches the URI built from the id that query
         * returns.
         */
        fun uri(): Uri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"), NAME)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            addRow(projection!!.map {
                when (it) {
                    // The document id and the display name are both NAME.
                    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME -> NAME
                    Document.COLUMN_LAST_MODIFIED -> modified
                    Document.COLUMN_MIME_TYPE -> "audio/mp4"
                    else -> BYTES.size
                }
            })
        }
}
