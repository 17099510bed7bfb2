package com.example.data.sync

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.db.AppDatabase
import com.example.data.model.SyncScope
import com.example.data.repository.CallRepository
import com.example.data.repository.UserProfileRepository
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import com.example.data.web.WebSync
import java.util.concurrent.TimeUnit

/**
 * The background call sync: what the app's manual sync does (read the recent call log, link
 * recordings, send to the web), plus, while auto-analysis is on, the AI analysis of the calls
 * still waiting for it.
 */
class CallSyncWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val repository = repository(context)
            val profile = UserProfileRepository(context).userProfile.value
            val imported = repository.importCallLogs(context, SyncScope.RECENT)
            val matched = repository.matchRecordings(context, profile.recordingFolderUri.ifBlank { null }, SyncScope.RECENT)
            // Analysed before the push, so the results go to the web in the same run.
            val analysed = if (profile.autoAnalyseEnabled) {
                repository.getUnanalyzedCalls().count { repository.analyzeAndSaveCall(context, it).isAnalyzed }
            } else 0
            val outcome = repository.pushToWeb(context)
            Log.i(TAG, "Imported $imported calls, linked $matched recordings, analysed $analysed, sent ${outcome.accepted}")
            Result.success()
        } catch (t: Exception) {
            // Any thrown exception is treated as transient and retried with backoff.
            Log.e(TAG, "Call sync crashed: ${t.message}", t)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "CallSyncWorker"
        private const val PERIODIC_WORK_NAME = "callassist_call_sync"
        private const val AFTER_CALL_WORK_NAME = "callassist_call_sync_after_call"

        /**
         * One repository for every run in this process, so overlapping runs (the periodic one and
         * one after a call) share analyzeAndSaveCall's guard against analysing a call twice.
         */
        private var shared: CallRepository? = null

        @Synchronized
        private fun repository(context: Context): CallRepository = shared ?: run {
            val dao = AppDatabase.getDatabase(context).callDao()
            val session = WebSessionStore(context)
            CallRepository(dao, WebSync(dao, session, WebApi(session))).also { shared = it }
        }

        private val connected = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Enqueues the sync every hour, only while a network is connected (analysis needs it). */
        fun schedulePeriodicSync(context: Context) {
            try {
                val request = PeriodicWorkRequest.Builder(CallSyncWorker::class.java, 1, TimeUnit.HOURS)
                    .setConstraints(connected)
                    .build()
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
                )
            } catch (t: Exception) {
                Log.e(TAG, "Could not schedule the call sync: ${t.message}", t)
            }
        }

        /**
         * One run shortly after a call is logged. The call log changes several times per call;
         * KEEP folds those changes into the run already waiting.
         */
        fun syncAfterCall(context: Context) {
            try {
                val request = OneTimeWorkRequest.Builder(CallSyncWorker::class.java)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .setConstraints(connected)
                    .build()
                WorkManager.getInstance(context).enqueueUniqueWork(AFTER_CALL_WORK_NAME, ExistingWorkPolicy.KEEP, request)
            } catch (t: Exception) {
                Log.e(TAG, "Could not request a call sync: ${t.message}", t)
            }
        }
    }
}
