package com.example

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CallLog
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.data.repository.HostCallLog
import com.example.data.web.WebAccount
import com.example.data.web.WebSessionStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The run command of the README (run-app.sh), not a test: surefire runs it only when it is named
 * (-Dtest=RunApp). It does the host's part of a phone — a call log with a few calls, the
 * stand-ins' addresses through the app's own settings — then starts MainActivity as the launcher
 * does, prints the texts of the first screen and saves the window as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        HostCallLog.rows = listOf(
            arrayOf<Any?>("9876543210", "Asha Rao", CallLog.Calls.INCOMING_TYPE, 95, now - 2 * 3_600_000L, 1L),
            arrayOf<Any?>("9000000002", null, CallLog.Calls.OUTGOING_TYPE, 40, now - 3_600_000L, 2L),
            arrayOf<Any?>("9000000003", null, CallLog.Calls.MISSED_TYPE, 0, now - 600_000L, 3L),
        )
        Robolectric.setupContentProvider(HostCallLog::class.java, CallLog.AUTHORITY)
        System.setProperty("APP_UPDATE_URL", "http://127.0.0.1:8767")
        System.setProperty("GEMINI_API_URL", "http://127.0.0.1:8766")
        WebSessionStore(app).save(WebAccount(baseUrl = "http://127.0.0.1:8765/"))
        // What the manifest's start-up provider does on a phone; Robolectric leaves providers out.
        WorkManager.initialize(app, Configuration.Builder().build())

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.children.flatMap { texts(it) }
        println("First screen:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }.filter { it.isNotBlank() }
            .forEach { println("  $it") }
        scenario.onActivity { activity ->
            val window = activity.window.decorView
            val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(picture))
            val file = File("target/first-screen.png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
