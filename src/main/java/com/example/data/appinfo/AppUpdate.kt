package com.example.data.appinfo

import android.content.Context
import android.util.Log
import com.example.data.web.Ipv4FirstDns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks the site for a newer version of the app.
 */
object AppUpdate {

    /**
     * Download page used when the version file names no APK. The APP_UPDATE_URL system property
     * or environment variable points it at another site.
     */
    val SITE_URL: String
        get() = (System.getProperty("APP_UPDATE_URL") ?: System.getenv("APP_UPDATE_URL")).orEmpty()
            .ifBlank { "https://updates.example/" }.trimEnd('/') + "/"

    /** The version file read by [check]. */
    val VERSION_MANIFEST_URL get() = "${SITE_URL}version.json"

    /** Example of the version file's shape. */
    const val MANIFEST_EXAMPLE = """
        {
          "versionCode": 2,
          "versionName": "1.1",
          "apkUrl": "https://updates.example/app-v1.1.apk",
          "notes": "Faster sync and shareable download link"
        }
    """

    /**
     * What the site says is out there against what this copy is.
     *
     *  - [UpToDate]  you have the latest
     *  - [Available] the site has a newer version
     *  - [Failed]    the check could not run
     */
    sealed interface Result {
        data class UpToDate(val installed: String) : Result
        data class Available(
            val versionName: String,
            val versionCode: Long,
            val apkUrl: String,
            val notes: String,
            val required: Boolean = true,
        ) : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * Reads the version file on the site and compares it with what is installed.
     *
     * The comparison is on version codes ([AppDistribution.versionCode]), not names.
     * Runs on the IO dispatcher.
     */
    suspend fun check(context: Context): Result = withContext(Dispatchers.IO) {
        val installedCode = AppDistribution.versionCode(context)
        try {
            val request = Request.Builder()
                .url(VERSION_MANIFEST_URL)
                .header("Cache-Control", "no-cache")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Version check HTTP ${response.code}")
                    // A 404 means no version file has been put on the site yet.
                    return@use Result.Failed(
                        if (response.code == 404) "No version file on the site yet"
                        else "Update site returned ${response.code}"
                    )
                }
                // A null body becomes empty and is reported as Failed on the next line.
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@use Result.Failed("Update site returned nothing")
                val result = parse(body, installedCode, AppDistribution.versionLabel(context))
                // An announced version whose APK cannot be downloaded is reported as not ready. With
                // no APK named, the link is the download page, which is not probed.
                if (result is Result.Available && result.apkUrl != SITE_URL && !apkIsReady(result.apkUrl)) {
                    Log.w(TAG, "Version ${result.versionName} announced but ${result.apkUrl} is not downloadable yet")
                    return@use Result.Failed("The new version is not ready to download yet")
                }
                result
            }
        } catch (e: Exception) {
            Log.e(TAG, "Version check failed: ${e.message}", e)
            Result.Failed("Could not reach the update site")
        }
    }

    /**
     * Does the APK behind the manifest actually exist as a file?
     *
     * Checked with an HTTP HEAD: only a successful response whose content type
     * is not HTML counts.
     */
    private fun apkIsReady(url: String): Boolean = try {
        // HEAD asks only for headers, so checking readiness does not download the APK itself.
        client.newCall(Request.Builder().url(url).head().header("Cache-Control", "no-cache").build())
            .execute().use { response ->
                response.isSuccessful &&
                    !(response.header("Content-Type") ?: "").contains("html", ignoreCase = true)
            }
    } catch (e: Exception) {
        // Treated as not ready when the check itself fails.
        false
    }

    /**
     * Reads one version file against the installed version code.
     */
    fun parse(json: String, installedCode: Long, installedLabel: String): Result = try {
        // A byte-order mark at the start must not break the whole file.
        val cleaned = json.removePrefix("\uFEFF").trim()
        // Input that is not a JSON object throws here and ends in the catch below as Failed.
        val root = JSONObject(cleaned)
        // A missing or non-numeric versionCode gives -1, so it fails the check below just like an
        // explicit 0 or a negative code.
        val code = root.optLong("versionCode", -1)
        // A missing or blank apkUrl falls back to SITE_URL, the download page.
        val apkUrl = root.optString("apkUrl").ifBlank { SITE_URL }
        when {
            code <= 0L ->
                Result.Failed("Version file is missing versionCode")
            // The comparison is strictly greater, so a site code equal to or lower than the
            // installed one reports UpToDate.
            code > installedCode ->
                Result.Available(
                    versionName = root.optString("versionName", code.toString()),
                    versionCode = code,
                    apkUrl = apkUrl,
                    notes = root.optString("notes").trim(),
                    required = root.optBoolean("required", true),
                )
            else ->
                Result.UpToDate(installed = installedLabel)
        }
    } catch (e: Exception) {
        Log.e(TAG, "Version file could not be read: ${e.message}")
        Result.Failed("Version file on the site is not valid JSON")
    }

    private const val TAG = "AppUpdate"

    /**
     * Client with 15-second timeouts that resolves IPv4 addresses first.
     */
    private val client: OkHttpClient by lazy {
        // The client is built on first use and shared by both the manifest and APK requests. Each
        // request gets its own 15-second connect and read limits.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .dns(Ipv4FirstDns)
            .build()
    }
}
