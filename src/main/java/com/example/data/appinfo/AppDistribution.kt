package com.example.data.appinfo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlin.text.Regex
import kotlin.text.substringBefore
import kotlin.text.trimIndent
import kotlin.text.removeSuffix

/**
 * Shares the app outside an app store: as a download link or as the APK itself.
 */
object AppDistribution {

    private const val TAG = "AppDistribution"

    /**
     * Reason sharing the APK is unavailable, or null if it can be shared.
     * Currently always null.
     */
    fun apkShareBlocker(context: Context): String? {
        return null
    }

    /** MIME type of an Android package. */
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Appended to the emailed attachment name, because Gmail will not carry a file
     * ending in .apk. The recipient removes it again before installing.
     */
    private const val EMAIL_SAFE_SUFFIX = ".bin"

    /**
     * Human-readable version, e.g. "2.1 (4)", or "unknown" if the package info
     * cannot be read.
     */
    fun versionLabel(context: Context): String {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName} (${versionCode(context)})"
        } catch (_: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }

    fun versionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28 (P); earlier releases have just the int
            // versionCode, widened here to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        } catch (_: PackageManager.NameNotFoundException) {
            // Returns zero when the package info cannot be read, so the caller always gets a
            // number.
            0L
        }
    }

    /**
     * Share the download page link through the system share sheet.
     */
    fun shareDownloadLink(context: Context): Boolean {
        return try {
            val brand = appLabel(context)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "$brand for Android")
                putExtra(
                    Intent.EXTRA_TEXT,
                    "$brand — download and install it from:\nhttps://downloads.sample-dialer.example/\n\n" +
                        "Open the link on your Android phone, download the APK, and " +
                        "tap it to install. Android will ask permission to install " +
                        "from your browser the first time — allow it, then tap the " +
                        "file again."
                )
            }
            // NEW_TASK is required because context may not be an Activity, and starting an
            // activity from a non-Activity context without it throws.
            context.startActivity(
                Intent.createChooser(send, "Share download link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed sharing download link: ${e.message}", e)
            false
        }
    }

    /** Open a URL in the default browser. Returns false if it could not be opened. */
    fun openUrl(context: Context, url: String): Boolean {
        return try {
            // An unparseable URL or a missing browser ends up in the catch below, which returns
            // false.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "Could not open $url: ${e.message}", e)
            false
        }
    }

    /**
     * Hand a copy of the app's own APK to the system share sheet.
     *
     * Returns whether the share was started.
     */
    fun shareApk(context: Context): Boolean {
        return try {
            val brand = appLabel(context)
            // With label "CallAssist" and version "2.1 (4)", the name is "CallAssist-2.1.apk".
            val name = "$brand-${shortVersion(context)}.apk"
            val apk = stageApk(context, name)
            // stageApk has already logged the reason, so no chooser is shown.
            if (apk == null) return false

            val send = Intent(Intent.ACTION_SEND).apply {
                type = APK_MIME
                putExtra(Intent.EXTRA_STREAM, apk)
                putExtra(Intent.EXTRA_SUBJECT, "$brand ${versionLabel(context)}")
                putExtra(
                    Intent.EXTRA_TEXT,
                    "Download and install CallAssist for Android to track " +
                        "call records and AI lead summaries.\n\nWebsite: https://downloads.sample-dialer.example/"
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, "Share $brand APK File")
            // The chooser also carries read permission so the app picked from it can open the
            // FileProvider URI.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed sharing APK: ${e.message}", e)
            false
        }
    }

    /**
     * Open an email compose window with the APK attached under a name ending in
     * [EMAIL_SAFE_SUFFIX], with instructions for restoring the name and installing.
     *
     * Returns whether the compose window was started.
     */
    fun emailApk(context: Context): Boolean {
        return try {
            val brand = appLabel(context)
            val version = versionLabel(context)
            // For example, "CallAssist-2.1.apk.bin". The body below strips the suffix again to
            // show the installable name.
            val name = "${brand}-${shortVersion(context)}.apk$EMAIL_SAFE_SUFFIX"
            val apk = stageApk(context, name)
            if (apk == null) return false

            val body = """
                $brand $version is attached.

                Gmail will not carry a file ending in .apk, so the attachment is named
                "$name". To install it:

                1. Download the attachment on your Android phone.
                2. Rename it to "${name.removeSuffix(EMAIL_SAFE_SUFFIX)}" - just delete
                   the ".bin" from the end. Your Files app can do this: long-press
                   the file, then Rename.
                3. Tap the file to install. Android will ask permission to install from your
                   Files app the first time - allow it, then tap the file again.
                4. Open $brand, register, and grant the Call Log permission.
            """.trimIndent()

            val send = Intent(Intent.ACTION_SEND).apply {
                // Sent as generic binary data rather than as an APK.
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, apk)
                putExtra(Intent.EXTRA_SUBJECT, "$brand $version")
                putExtra(Intent.EXTRA_TEXT, body)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Limit the handlers to email apps.
                selector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            }
            // Started directly, without a chooser.
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // No chooser is shown here. If no email app can handle the intent, startActivity
            // throws, and the catch below returns false.
            context.startActivity(send)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed emailing APK: ${e.message}", e)
            false
        }
    }

    /** A filesystem-safe, human-readable app name for use in downloaded filenames. */
    private fun appLabel(context: Context): String {
        val raw = context.applicationInfo.loadLabel(context.packageManager).toString()
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore. For example, "Call Assist!" becomes "Call_Assist_".
        return raw.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    /** `2.1` from `2.1 (4)`. */
    private fun shortVersion(context: Context): String = versionLabel(context).substringBefore(' ')

    /**
     * Copy the installed APK (`sourceDir`) into the cache under [outName] and expose it
     * through the app's [FileProvider]. Returns null if the APK cannot be found.
     */
    private fun stageApk(context: Context, outName: String): Uri? {
        // sourceDir is the path of the installed base APK, which the app itself can read.
        val source = File(context.applicationInfo.sourceDir)
        if (!source.exists()) {
            Log.w(TAG, "Own APK not found at ${source.path}")
            return null
        }

        // The result of mkdirs is ignored. An existing directory is fine, and a failed create
        // shows up when out is opened.
        val dir = File(context.cacheDir, "apk").apply { mkdirs() }
        // For the same label and version the name is the same, so sharing again overwrites the
        // earlier copy.
        val out = File(dir, outName)
        // Copy errors propagate to the caller.
        source.inputStream().use { input -> out.outputStream().use { output -> input.copyTo(output) } }

        // The authority must match a FileProvider whose paths include cache/apk, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
    }
}
