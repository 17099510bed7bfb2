package com.example.data.web

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.example.data.db.CallDao
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * One web-sync pass: sends the calls still pending in batches, marks what the server accepted or
 * rejected, uploads the recordings the server asked for when the network setting allows, then
 * takes the server's changes.
 */
class WebSync(
    private val callDao: CallDao,
    private val session: WebSessionStore,
    private val api: WebApi,
) {

    /**
     * [accepted] and [recordingsUploaded] count this pass; [rejected] counts every call the web has
     * refused so far. [signedOut] means the server refused the token; [error] is readable text.
     */
    data class Outcome(
        val accepted: Int = 0,
        val rejected: Int = 0,
        val recordingsUploaded: Int = 0,
        val signedOut: Boolean = false,
        val error: String? = null,
        val didSomething: Boolean = false,
    )

    suspend fun runOnce(context: Context): Outcome = withContext(Dispatchers.IO) {
        val tags = UserTagStore(context)
        var accepted = 0
        var refused = 0

        // 1. Pending calls, one batch at a time.
        while (true) {
            val batch = callDao.getCallsPendingWebSync(CallPayload.MAX_BATCH).filter { it.needsWebSync() }
            if (batch.isEmpty()) break
            val byWebId = batch.associateBy { it.webCallId() }
            val reply = when (val r = api.sync(batch.map { CallPayload.build(it, tags.isMarked(it.phoneNumber)) })) {
                is WebApi.Result.Success -> r.value
                is WebApi.Result.SignedOut -> return@withContext Outcome(accepted = accepted, signedOut = true)
                is WebApi.Result.Failure -> return@withContext Outcome(accepted = accepted, error = r.message, didSomething = accepted > 0)
            }
            val synced = reply.accepted.mapNotNull { byWebId[it] }
            if (synced.isNotEmpty()) callDao.markWebSynced(synced.map { it.id }, System.currentTimeMillis())
            reply.rejected.forEach { (id, reason) -> byWebId[id]?.let { callDao.markWebRejected(it.id, reason) } }
            // An accepted recording the server did not ask for is already there, or not wanted.
            synced.filter { it.mayUploadRecording() && it.webCallId() !in reply.needRecording }
                .forEach { callDao.markRecordingUploaded(it.id) }
            val refusedHere = reply.rejected.keys.count { it in byWebId }
            accepted += synced.size
            refused += refusedHere
            // A batch the server settled none of would come back unchanged, so the pass stops.
            if (synced.isEmpty() && refusedHere == 0 || batch.size < CallPayload.MAX_BATCH) break
        }

        // 2. Recordings of synced calls, Wi-Fi only unless mobile data is allowed.
        var uploaded = 0
        var error: String? = null
        if (session.uploadOnMobileData.value || context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == false) {
            for (call in callDao.getSyncedCallsAwaitingRecording(0L, CallPayload.MAX_BATCH)) {
                if (!call.mayUploadRecording()) continue
                val uri = Uri.parse(call.recordingUri)
                val name = uri.lastPathSegment.orEmpty().substringAfterLast('/')
                when (val r = api.uploadRecording(context, call.webCallId(), uri, name)) {
                    is WebApi.Result.Success -> { callDao.markRecordingUploaded(call.id); uploaded++ }
                    is WebApi.Result.SignedOut -> return@withContext Outcome(accepted = accepted, recordingsUploaded = uploaded, signedOut = true)
                    // A recording over the size limit is skipped; any other failure ends the uploads.
                    is WebApi.Result.Failure -> if (r.httpCode != WebApi.HTTP_TOO_LARGE) { error = r.message; break }
                }
            }
        }

        // 3. The web's edits since the last marker.
        var changed = 0
        when (val r = api.fetchChanges(session.analysedSince)) {
            is WebApi.Result.Success -> {
                val (changes, until) = r.value
                changes.forEach { changed += applyChange(it) }
                VerificationCalls.addServerIds(context, changes.filter { it.verification }.map { it.callId })
                session.analysedSince = until
            }
            is WebApi.Result.SignedOut -> return@withContext Outcome(accepted = accepted, recordingsUploaded = uploaded, signedOut = true)
            is WebApi.Result.Failure -> if (error == null) error = r.message
        }

        Outcome(
            accepted = accepted,
            rejected = callDao.countRejectedByWeb().first(),
            recordingsUploaded = uploaded,
            error = error,
            didSomething = accepted + refused + uploaded + changed > 0,
        )
    }

    /** Mirrors one web edit onto the local calls with its id; returns how many changed. */
    private suspend fun applyChange(change: WebApi.WebChange): Int {
        // The web call id ends in the call's timestamp.
        val at = change.callId.substringAfterLast('_').toLongOrNull() ?: return 0
        var changed = 0
        for (call in callDao.getCallsBetweenOnce(at, at).filter { it.webCallId() == change.callId }) {
            var c: CallRecordEntity = call
            if (change.analysed && change.summary.isNotBlank()) c = c.copy(isAnalyzed = true, summary = change.summary)
            // A temperature set by hand on the web wins; the web's analysis does not override one set here.
            if (change.temperature.isNotBlank() && (change.temperatureSetOnWeb || change.analysed && !c.isTemperatureManual)) {
                c = c.copy(
                    leadTemperature = LeadTemperature.fromString(change.temperature).name,
                    isTemperatureManual = c.isTemperatureManual || change.temperatureSetOnWeb,
                )
            }
            if (change.tabSetOnWeb) c = c.copy(customTab = change.tab)
            if (c != call) { callDao.updateCall(c); changed++ }
        }
        return changed
    }
}
