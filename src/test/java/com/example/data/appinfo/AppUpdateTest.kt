package com.example.data.appinfo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    /** Makes [code] the update site's current release (0 withdraws it). */
    private fun publish(code: Int) {
        val body = """{"versionCode":$code,"required":true}""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url("$SITE/publish").post(body).build()).execute().close()
    }

    @Test
    fun checkAgainstTheUpdateSiteReportsANewerVersionThenUpToDate() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        System.setProperty("APP_UPDATE_URL", SITE)
        try {
            publish(21)
            val available = AppUpdate.check(context) as AppUpdate.Result.Available
            assertEquals(listOf(21L, true), listOf(available.versionCode, available.required))
            assertTrue(available.apkUrl.startsWith(SITE))
            // The installed copy is version 20 (the manifest's versionCode).
            publish(20)
            assertEquals(AppUpdate.Result.UpToDate(AppDistribution.versionLabel(context)), AppUpdate.check(context))
        } finally {
            publish(0)
            System.clearProperty("APP_UPDATE_URL")
        }
    }

    @Test
    fun versionFileRules() {
        fun parse(json: String) = AppUpdate.parse(json, 20, "2.9 (20)")
        // An update is required unless the file says otherwise.
        assertTrue((parse("""{"versionCode":21}""") as AppUpdate.Result.Available).required)
        assertFalse((parse("""{"versionCode":21,"required":false}""") as AppUpdate.Result.Available).required)
        assertEquals(AppUpdate.SITE_URL, (parse("\uFEFF{\"versionCode\":21}") as AppUpdate.Result.Available).apkUrl)
        assertEquals(AppUpdate.Result.UpToDate("2.9 (20)"), parse("""{"versionCode":20}"""))
        assertEquals(AppUpdate.Result.Failed("Version file is missing versionCode"), parse("""{"versionName":"3.0"}"""))
        assertEquals(AppUpdate.Result.Failed("Version file on the site is not valid JSON"), parse("<html>"))
    }

    private companion object {
        const val SITE = "http://127.0.0.1:8767"
    }
}
