/*
 * Tests WebSync and WebApi against the portal server over HTTP. Each test registers a new seller
 * account under a unique email, stores calls, and runs sync passes. The checks cover each pass's
 * Outcome and each call's web sync state: calls accepted and recordings uploaded, analysis pulled
 * back, a rejected call parked, and a stale token that signs the phone out. The worker test uses
 * the shared app database because the worker reads that one rather than the in-memory DAO.
 */
package com.example.data.web

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.example.data.db.AppDatabase
import com.example.data.model.CallRecordEntity
import com.example.data.runWork
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs against stubs/portal.py, which .ci/run starts on 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner::class)
class WebSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance gets its own in-memory database.
     */
    private val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().callDao()
    private val session = WebSessionStore(context)
    private val api = WebApi(session)
    private val sync = WebSync(dao, session, api)
    /**
     * nanoTime gives a new address on each run, so register succeeds against a server that keeps
     * its accounts.
     */
    private val email = "seller${System.nanoTime()}@example.com"

    private fun register() =
        assertTrue(api.register(PORTAL, "Asha", "Asha Traders", "", email, "secret1") is WebApi.Result.Success)

    private fun call(number: String, type: String, seconds: Int, recording: String? = null) = runBlocking {
        // One minute ago plus up to 999 ms taken from nanoTime, so calls inserted back to back get
        // different timestamps.
        dao.insertCall(CallRecordEntity(callerName = "Unknown Caller", phoneNumber = number, callType = type,
            timestamp = System.currentTimeMillis() - 60_000 + System.nanoTime() % 1000, durationSeconds = seconds, recordingUri = recording))
    }

    @Test
    fun runOnceSendsStoredCallsUploadsTheRecordingAndTakesTheAnalysis() = runBlocking {
        register()
        // A 4096-byte file gives the first call a recording to upload.
        val file = File(context.filesDir, "call.m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val recorded = call("+91 98765 43210", "OUTGOING", 200, Uri.fromFile(file).toString())
        val missed = call("9876500000", "MISSED", 0)

        val outcome = sync.runOnce(context)
        // Both calls are accepted, but only one has a recording, so one upload.
        assertEquals(WebSync.Outcome(accepted = 2, recordingsUploaded = 1, didSomething = true), outcome)
        assertEquals("SYNCED", dao.getCallById(missed)!!.webSyncState)
        assertTrue(dao.getCallById(recorded)!!.isRecordingUploaded)

        val webId = dao.getCallById(recorded)!!.webCallId()
        // Asks the server to analyse the uploaded call; the next pass sends nothing new but pulls
        // the analysis back.
        api.requestAnalysis(webId)
        assertEquals("done", (api.analysisStatus(webId) as WebApi.Result.Success).value.first)
        assertEquals(WebSync.Outcome(didSomething = true), sync.runOnce(context))
        val analysed = dao.getCallById(recorded)!!
        // The 200 s duration appears in the summary as 3m 20s.
        assertTrue(analysed.isAnalyzed && analysed.summary.contains("3m 20s"))
        assertEquals("HOT", analysed.leadTemperature)
    }

    @Test
    fun workerSweepSendsTheStoredCalls() = runBlocking {
        register()
        val appDb = AppDatabase.getDatabase(context)
        // Cleared so that the worker sees only the call inserted here.
        withContext(Dispatchers.IO) { appDb.clearAllTables() }
        val appDao = appDb.callDao()
        val id = appDao.insertCall(CallRecordEntity(callerName = "Unknown Caller", phoneNumber = "9876522222", durationSeconds = 12))
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(context, WebSyncWorker::class.java))
        assertEquals("SYNCED", appDao.getCallById(id)!!.webSyncState)
    }

    @Test
    fun passRules_nothingPending_rejectedCall_signedOutReply() = runBlocking {
        register()
        // No calls pending: nothing is sent and the pass reports nothing done.
        assertEquals(WebSync.Outcome(), sync.runOnce(context))

        // A call the server refuses is marked with its reason and never sent again.
        val refused = call("", "INCOMING", 30)
        val outcome = sync.runOnce(context)
        assertEquals(0, outcome.accepted)
        assertEquals(1, outcome.rejected)
        assertTrue(outcome.didSomething)
        assertEquals("REJECTED", dao.getCallById(refused)!!.webSyncState)
        assertTrue(dao.getCallById(refused)!!.webRejectReason.isNotBlank())
        // The rejected call is not resent, so the next pass does nothing.
        assertFalse(sync.runOnce(context).didSomething)

        // A token the server no longer knows signs the phone out and leaves the call pending.
        session.save(session.account.value.copy(token = "stale"))
        val pending = call("9876511111", "INCOMING", 30)
        val signedOut = sync.runOnce(context)
        assertTrue(signedOut.signedOut)
        // Being signed out is reported through signedOut, not as an error.
        assertNull(signedOut.error)
        assertFalse(session.account.value.isSignedIn)
        assertEquals("PENDING", dao.getCallById(pending)!!.webSyncState)
    }

    private companion object {
        const val PORTAL = "http://127.0.0.1:8765/"
    }
}
