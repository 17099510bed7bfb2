/*
 * Posts a notification each day that sums up the previous day's calls. doWork takes yesterday's
 * bounds from DailyBriefing and reads the stored calls in that window once from the database. It
 * builds the briefing from them, makes sure the channel exists and posts the notification under a
 * fixed id. schedule and cancel share one unique work name, so scheduling again updates the single
 * periodic job instead of adding another, and cancel removes it.
 */
package com.example.data.briefing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.db.AppDatabase
import java.util.concurrent.TimeUnit

/**
 * Once a day, builds yesterday's [DailyBriefing] from the stored calls and posts it as a
 * notification showing its title and headline.
 */
class DailyBriefingWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val (start, end) = DailyBriefing.yesterdayBounds()
            val calls = AppDatabase.getDatabase(context).callDao().getCallsBetweenOnce(start, end)
            val briefing = DailyBriefing.build(calls, start)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created on every run before notify, because Android does not show a
            // notification posted to a missing channel; creating one that already exists adds no
            // second channel.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Daily briefing", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(briefing.title)
                .setContentText(briefing.headline)
                .setAutoCancel(true)
                .build()
            // Because the id is fixed, a new briefing replaces the previous one if it is still
            // showing.
            manager.notify(NOTIFICATION_ID, notification)
            Result.success()
        } catch (t: Exception) {
            Log.e(TAG, "Daily briefing failed: ${t.message}", t)
            // Any exception, such as a database error, makes WorkManager run this again with
            // backoff instead of waiting for the next day.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "DailyBriefingWorker"
        private const val WORK_NAME = "callassist_daily_briefing"
        private const val CHANNEL_ID = "daily_briefing"
        private const val NOTIFICATION_ID = 1002

        fun schedule(context: Context) {
            try {
                val request = PeriodicWorkRequest.Builder(DailyBriefingWorker::class.java, 1, TimeUnit.DAYS).build()
                // UPDATE keeps the existing periodic job and applies this request to it, so
                // calling schedule on every start neither duplicates the job nor restarts its
                // period.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
                )
            } catch (t: Exception) {
                Log.e(TAG, "Could not schedule the daily briefing: ${t.message}", t)
            }
        }

        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            } catch (t: Exception) {
                Log.e(TAG, "Could not cancel the daily briefing: ${t.message}", t)
            }
        }
    }
}
