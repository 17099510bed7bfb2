package com.example.data.web

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.data.sync.BackgroundSetup
import okhttp3.Interceptor
import org.json.JSONObject

/**
 * Reports the phone's permission + battery state to the backend on every request,
 * in an `X-CA-Health` header (JSON).
 *
 * Header value is compact JSON like {"call_log":1,"phone":1,"contacts":1,"recordings":1,"battery":1}
 * where 1 = granted / on-track, 0 = denied / off-track.
 *
 * If anything throws the header isn't added — failing quietly so a single
 * bad reading never breaks a network call.
 */
object AppHealth {

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the first call takes effect; later calls do nothing. Keeping applicationContext
        // avoids holding on to an Activity.
        if (appContext == null) appContext = context.applicationContext
    }

    private fun granted(ctx: Context, perm: String): Int =
        if (ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED) 1 else 0

    /**
     * READ_MEDIA_AUDIO only exists from API 33; older releases cover audio files with
     * READ_EXTERNAL_STORAGE.
     */
    private fun audioPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /** Build the JSON health snapshot, or null if we can't read the Context yet. */
    fun healthJson(): String? {
        // Before init has run there is no snapshot, and the interceptor sends no health header.
        val ctx = appContext ?: return null
        return try {
            JSONObject()
                .put("call_log", granted(ctx, Manifest.permission.READ_CALL_LOG))
                .put("phone", granted(ctx, Manifest.permission.READ_PHONE_STATE))
                .put("contacts", granted(ctx, Manifest.permission.READ_CONTACTS))
                .put("recordings", granted(ctx, audioPermission()))
                .put("battery", if (BackgroundSetup.isOk(ctx)) 1 else 0)
                .toString()
        } catch (e: Exception) { null }
    }

    /**
     * OkHttp interceptor that stamps every outgoing request with the app version and the current
     * health snapshot. Harmless if health can't be read — header is just omitted.
     */
    val interceptor: Interceptor = Interceptor { chain ->
        val withVersion = chain.request().newBuilder()
            .header("X-CA-App-Version", "2.9")
        // header() replaces any existing value of that name, so only one health header is sent.
        healthJson()?.let { withVersion.header("X-CA-Health", it) }
        chain.proceed(withVersion.build())
    }
}
