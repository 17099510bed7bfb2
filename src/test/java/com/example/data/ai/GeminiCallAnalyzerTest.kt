/*
 * Tests the call-analysis client against local HTTP servers: HTTP errors turned into short
 * reasons, the move to a second model after a 404, the upload of a large recording, and which keys
 * count as none. withApi starts a server on a free port, points the client at it through a system
 * property and removes both afterwards. It answers per model, naming the model by the last path
 * segment before any colon.
 */
package com.example.data.ai

import android.net.Uri
import com.example.data.goOnline
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeminiCallAnalyzerTest {

    /**
     * Call details sent with every request; the upload test copies it to add a recording.
     */
    private val call = CallRecordEntity(callerName = "Asha", phoneNumber = "+919800000001", durationSeconds = 95)

    /** Runs [block] against a local server that answers each model with the status in [codes]. */
    private fun <T> withApi(codes: Map<String, Int>, block: () -> T): T {
        // Port 0 lets the system choose a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val code = codes[exchange.requestURI.path.substringAfterLast('/').substringBefore(':')] ?: 200
            val body = if (code == 200) REPLY else """{"error":{"code":$code}}"""
            // The declared length must equal the bytes written afterwards.
            exchange.sendResponseHeaders(code, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        System.setProperty("GEMINI_API_URL", "http://127.0.0.1:${server.address.port}")
        // The property is cleared and the server stopped even when block throws.
        return try { block() } finally { System.clearProperty("GEMINI_API_URL"); server.stop(0) }
    }

    /**
     * Sends 4096 generated bytes as audio, with a key of "k".
     */
    private fun analyse() = GeminiCallAnalyzer.callGeminiInline(ByteArray(4096) { it.toByte() }, "audio/mp4", call, "k")

    @Test
    fun httpErrorsBecomeShortReasonsAndAMissingPrimaryModelFallsBack() {
        val reasons = listOf(400, 401, 403, 404, 429, 500, 503).associateWith { code ->
            withApi(mapOf(PRIMARY to code, FALLBACK to code)) {
                try { analyse(); "no error" } catch (e: GeminiAnalysisException) { e.reason }
            }
        }
        assertEquals(
            mapOf(400 to "AI error", 401 to "Invalid API key", 403 to "Invalid API key", 404 to "Model unavailable",
                429 to "Rate limit reached", 500 to "AI service busy", 503 to "AI service busy"),
            reasons
        )
        // Only a 404 from the first model moves on to the second one.
        val analysis = withApi(mapOf(PRIMARY to 404)) { analyse() }
        // The reply's first part is empty and the second holds fenced JSON, yet hot still parses
        // as HOT.
        assertEquals(LeadTemperature.HOT, analysis.leadTemperature)
        assertEquals("Call back", analysis.actionItems.single().task)
    }

    @Test
    fun aRecordingOf15MbOrMoreIsUploadedAndAnalysed() {
        val app = RuntimeEnvironment.getApplication()
        goOnline(app)
        val recording = File(app.cacheDir, "Call_9800000001.m4a")
        // padEnd makes 15 × 1024 × 1024 = 15,728,640 ASCII characters, so 15,728,640 bytes.
        recording.writeBytes("I want to buy 50 units of steel pipes, budget Rs 85000.".padEnd(15 * 1024 * 1024).toByteArray())
        // The AI stand-in (.ci/run, port 8766) takes a multipart upload only as a multipart/related body.
        System.setProperty("GEMINI_API_URL", "http://127.0.0.1:8766")
        val analysis = try {
            runBlocking { GeminiCallAnalyzer.analyzeCallAudio(app, call.copy(recordingUri = Uri.fromFile(recording).toString())) }
        } finally {
            System.clearProperty("GEMINI_API_URL")
            recording.delete()
        }
        assertEquals("Rs 85000", analysis.budget)
    }

    @Test
    fun aPlaceholderOrBlankKeyIsNoKey() {
        // The build's own key is a placeholder, so only the GEMINI_API_KEY setting can supply one.
        listOf("GEMINI_API_KEY_PLACEHOLDER", "my_placeholder", "MY_GEMINI_API_KEY", " ", "").forEach {
            // The key doubles as the failure message, naming the value that passed.
            assertFalse(it, GeminiCallAnalyzer.isKeyValid(it))
        }
        // The key comes only from the environment, or is empty when that is unset.
        assertEquals(System.getenv("GEMINI_API_KEY").orEmpty(), GeminiCallAnalyzer.getApiKey())
    }

    private companion object {
        const val PRIMARY = "gemini-3.6-flash"
        const val FALLBACK = "gemini-flash-latest"
        const val REPLY = """{"candidates":[{"content":{"parts":[{"text":""},""" +
            """{"text":"```json\n{\"leadTemperature\":\"hot\",\"actionItems\":[{\"task\":\"Call back\"}]}\n```"}]}}]}"""
    }
}
