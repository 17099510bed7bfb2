package com.example.data.sync

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.util.Log
import com.example.data.repository.UserProfileRepository

/**
 * Watches the phone's call log. While "sync after each call" (UserProfile.autoSyncAfterCallEnabled)
 * is on, a change there, such as a call just logged, asks [CallSyncWorker] for one run.
 */
object CallLogObserver {

    private const val TAG = "CallLogObserver"

    private var observer: ContentObserver? = null

    /** Registers once per process; later calls do nothing. */
    @Synchronized
    fun register(context: Context) {
        if (observer != null) return
        val app = context.applicationContext
        val created = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                if (UserProfileRepository(app).userProfile.value.autoSyncAfterCallEnabled) {
                    CallSyncWorker.syncAfterCall(app)
                }
            }
        }
        try {
            app.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, created)
            observer = created
        } catch (e: Exception) {
            // Without the call-log permission there is nothing to watch yet; the next register tries again.
            Log.w(TAG, "Could not watch the call log: ${e.message}")
        }
    }
}
