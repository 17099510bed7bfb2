package com.example.data.sync

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.CallLog
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.data.db.AppDatabase
import com.example.data.repository.HostCallLog
import com.example.data.repository.UserProfileRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallSyncWorkerTest {

    @Test
    fun aRunImportsTheCallLinksItsRecordingAndAnalysesIt() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val db = AppDatabase.getDatabase(app)
        withContext(Dispatchers.IO) { db.clearAllTables() }
        val callAt = System.currentTimeMillis() - 3_600_000
        HostCallLog.rows = listOf(arrayOf<Any?>("9876543210", "Ravi", CallLog.Calls.INCOMING_TYPE, 125, callAt, 1L))
        Robolectric.setupContentProvider(HostCallLog::class.java, CallLog.AUTHORITY)
        // The recording holds readable text, which the AI stand-in takes as the call's transcript.
        RecordingFolder.file = File(app.filesDir, "Call_9876543210.m4a").apply {
            writeText("Hello, this is Ravi. We need 50 units of steel pipes in Surat this week, budget Rs 85000.".padEnd(4096))
            setLastModified(callAt + 130_000)
        }
        Robolectric.setupContentProvider(RecordingFolder::class.java, RecordingFolder.AUTHORITY)
        val folder = DocumentsContract.buildTreeDocumentUri(RecordingFolder.AUTHORITY, "root")
        app.contentResolver.takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        UserProfileRepository(app).setRecordingFolder(folder.toString(), "Recordings")
        System.setProperty("GEMINI_API_URL", "http://127.0.0.1:8766")
        try {
            assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<CallSyncWorker>(app).build().doWork())
        } finally {
            System.clearProperty("GEMINI_API_URL")
        }

        val call = db.callDao().getCallsBetweenOnce(0, Long.MAX_VALUE).single()
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(folder, RecordingFolder.file.name).toString(), call.recordingUri)
        assertEquals(
            listOf(true, "Buy", "50 units", "steel pipes", "Surat", "HOT"),
            listOf(call.isAnalyzed, call.requirement, call.quantity, call.productService, call.location, call.leadTemperature)
        )
    }
}

/** A document tree whose root holds one recording, [file]. */
class RecordingFolder : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.example.test.recordings"
        lateinit var file: File
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            addRow(projection!!.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME -> file.name
                    Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                    Document.COLUMN_MIME_TYPE -> "audio/mp4"
                    else -> file.length()
                }
            })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "audio/mp4"
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
