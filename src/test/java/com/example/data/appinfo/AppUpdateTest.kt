/*
 * Checks how AppUpdate reads a version file and how its check handles a site that names no APK.
 * parse takes the file text, the installed version code and a label: a higher code gives
 * Available, an equal code gives UpToDate, and a bad file gives Failed with a message. The second
 * test serves a site on a free local port and points check at it through the APP_UPDATE_URL
 * property.
 */
package com.example.data.appinfo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @Test
    fun versionFileRules() {
        // The installed build has version code 20, labelled "2.9 (20)".
        fun parse(json: String) = AppUpdate.parse(json, 20, "2.9 (20)")
        // An update is required unless the file says otherwise.
        assertTrue((parse("""{"versionCode":21}""") as AppUpdate.Result.Available).required)
        assertFalse((parse("""{"versionCode":21,"required":false}""") as AppUpdate.Result.Available).required)
        // A leading byte-order mark is accepted, and a file with no apkUrl links to SITE_URL.
        assertEquals(AppUpdate.SITE_URL, (parse("\uFEFF{\"versionCode\":21}") as AppUpdate.Result.Available).apkUrl)
        // An equal code is up to date and carries the installed label.
        assertEquals(AppUpdate.Result.UpToDate("2.9 (20)"), parse("""{"versionCode":20}"""))
        assertEquals(AppUpdate.Result.Failed("Version file is missing versionCode"), parse("""{"versionName":"3.0"}"""))
        assertEquals(AppUpdate.Result.Failed("Version file on the site is not valid JSON"), parse("<html>"))
    }

    @Test
    fun aNewerVersionThatNamesNoApkLinksToTheDownloadPage() {
        // A site whose version file has no apkUrl; its front page is the (HTML) download page.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves version.json as JSON and any other path as HTML; a HEAD request gets headers
        // only.
        server.createContext("/") { exchange ->
            val (type, body) = if (exchange.requestURI.path == "/version.json") "application/json" to """{"versionCode":9000,"versionName":"90.0"}"""
                else "text/html" to "<html><body>Download</body></html>"
            exchange.responseHeaders.add("Content-Type", type)
            // A length of -1 sends no body, which HEAD replies need.
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else body.length.toLong())
            exchange.responseBody.use { if (exchange.requestMethod != "HEAD") it.write(body.toByteArray()) }
        }
        server.start()
        System.setProperty("APP_UPDATE_URL", "http://127.0.0.1:${server.address.port}")
        try {
            // Expects name 90.0, code 9000, SITE_URL as the link and an empty final field.
            assertEquals(
                AppUpdate.Result.Available("90.0", 9000, AppUpdate.SITE_URL, ""),
                runBlocking { AppUpdate.check(RuntimeEnvironment.getApplication()) }
            )
        } finally {
            System.clearProperty("APP_UPDATE_URL")
            server.stop(0)
        }
    }
}
