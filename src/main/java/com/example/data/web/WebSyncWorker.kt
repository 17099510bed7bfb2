/*
 * Runs one upload pass per WorkManager run when the stored session is signed in, building a
 * WebSync over the call DAO and WebApi and turning its outcome into a WorkManager Result; schedule
 * and cancel manage that periodic job under one unique name.
 */
package com.example.data.web

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.db.AppDatabase
import java.util.concurrent.TimeUnit

/**
 * The web tool's background sweep: while an account is signed in, periodically sends
 * stored calls and recordings to the web service through [WebSync].
 */
class WebSyncWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val session = WebSessionStore(context)
        // Signed-out runs return success without opening the database, so the periodic job stays
        // enqueued but does nothing.
        if (!session.account.value.isSignedIn) return Result.success()

        return try {
            val dao = AppDatabase.getDatabase(context).callDao()
            val sync = WebSync(dao, session, WebApi(session))
            val outcome = sync.runOnce(context)
            // Order matters: signedOut is tested before error, so a sign-out that also carries an
            // error still ends in success instead of a retry.
            when {
                // Signed out remotely — stop the loop rather than retrying forever
                outcome.signedOut -> { Log.i(TAG, "Signed out by the server; stopping background sync"); Result.success() }
                // Transient failure — let WorkManager back off and try again
                outcome.error != null -> { Log.w(TAG, "Sweep failed, will try again: ${outcome.error}"); Result.retry() }
                else -> {
                    // Runs that did no work leave no log line.
                    if (outcome.didSomething) {
                        Log.i(TAG, "Sent ${outcome.accepted} calls, ${outcome.recordingsUploaded} recordings, ${outcome.rejected} refused")
                    }
                    Result.success()
                }
            }
        } catch (t: Exception) {
            // Exceptions from opening the database or running the pass are retried with backoff,
            // the same as a reported error.
            Log.e(TAG, "Sweep crashed: ${t.message}", t)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "WebSyncWorker"
        /**
         * Shared by schedule and cancel; renaming it would leave jobs already enqueued under the
         * old name running.
         */
        private const val WORK_NAME = "callassist_web_sync"

        /** Enqueues the sweep every 30 minutes, only while a network is connected. */
        fun schedule(context: Context) {
            try {
                val request = PeriodicWorkRequest.Builder(WebSyncWorker::class.java, 30, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
                // With UPDATE, calling schedule again replaces the existing request's settings
                // instead of adding a second job.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
                )
            } catch (t: Exception) {
                Log.e(TAG, "Could not schedule the web sweep: ${t.message}", t)
            }
        }

        fun cancel(context: Context) {
            try {
                // Failures are only logged, so callers get no sign that the job may still be
                // enqueued.
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            } catch (t: Exception) {
                Log.e(TAG, "Could not cancel the web sweep: ${t.message}", t)
            }
        }
    }
}
