package com.example.data.appinfo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    @Test
    fun checkAgainstTheUpdateSiteReportsANewerVersionThenUpToDate() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        System.setProperty("APP_UPDATE_URL", "http://127.0.0.1:8767")
        try {
            val available = AppUpdate.check(context) as AppUpdate.Result.Available
            assertTrue(available.versionCode > AppDistribution.versionCode(context))
            // Once this copy carries the site's version code, the same site reports it up to date.
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
                .longVersionCode = available.versionCode
            assertEquals(AppUpdate.Result.UpToDate(AppDistribution.versionLabel(context)), AppUpdate.check(context))
        } finally {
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
}
