package com.example.data.appinfo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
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
