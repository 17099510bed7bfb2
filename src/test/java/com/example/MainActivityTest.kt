/*
 * Drives MainActivity under Robolectric through its gates: sign-in, permission setup,
 * mobile-number verification, a required update, back navigation, the in-app web view and the
 * recording tip. Each test first sets the phone's state with the top-level helpers: newAccount and
 * signedIn for a saved session, grantAll for permissions, and readyPhone for consent and tip
 * flags. It then launches the activity and waits for screen text with waitFor. The helpers talk
 * over HTTP to servers at the companion's addresses, which must already be running, and each
 * newAccount call registers a fresh account.
 */
package com.example

import android.app.Application
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.data.repository.UserProfileRepository
import com.example.data.web.WebAccount
import com.example.data.web.WebSessionStore
import com.example.ui.components.missingRuntimePermissions
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shell's gates through MainActivity, against the portal and update-site stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule starts no activity itself; launch starts MainActivity through ActivityScenario
     * and the rule finds its Compose hierarchy.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set by launch so tearDown can close whichever activity the test started; it stays null when
     * a test never launches.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        // Set before any launch so the update check made during the test reads this site.
        System.setProperty("APP_UPDATE_URL", UPDATE_SITE)
        // Runs before each test; without it, view models would be built with an earlier test's
        // Application.
        freshViewModelFactory()
    }

    @After
    fun tearDown() {
        // A test that never launched leaves this null, so nothing is closed.
        scenario?.close()
        System.clearProperty("APP_UPDATE_URL")
    }

    /** Starts the app as the launcher does. */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    @Test
    fun signedOutShowsSignInAndSigningInReachesPermissions() {
        // Only the email is kept: the account exists on the server but no session is saved, so the
        // app opens signed out.
        val email = newAccount(PORTAL).second
        launch()
        compose.waitFor("Sign in to CallAssist")
        compose.onNodeWithTag("signin_server").performTextReplacement(PORTAL)
        compose.onNodeWithTag("signin_email").performTextReplacement(email)
        compose.onNodeWithTag("signin_password").performTextReplacement(PASSWORD)
        // Reaching the setup screen shows that sign-in worked; permissions are still ungranted in
        // this test.
        compose.onNodeWithTag("signin_submit").performClick()
        compose.waitFor("Set up CallAssist")
    }

    @Test
    fun continueWithPermissionsGrantedReachesTheDashboard() {
        // Unlike readyPhone, consent is not recorded here, and the test expects the setup screen
        // first.
        signedIn(PORTAL)
        grantAll()
        launch()
        compose.waitFor("Set up CallAssist")
        // The button is scrolled into view first, since a click needs the node on screen.
        compose.onNodeWithTag("permissions_continue").performScrollTo().performClick()
        compose.waitFor("Leads Feed")
    }

    @Test
    fun verificationGateShowsWhenThePortalRequiresItAndLaterPassesIt() {
        // This account lives on the portal that requires verification, so the gate appears after
        // setup.
        readyPhone(VERIFYING_PORTAL)
        launch()
        compose.waitFor("Verify your mobile number")
        compose.onNodeWithText("Verify later").performClick()
        compose.waitFor("Leads Feed")
    }

    @Test
    fun aRequiredUpdateShowsTheBlockingDialog() {
        // Keeps the site's current version file, or null when it cannot be read, so the finally
        // block can put it back.
        val before = runCatching { JSONObject(URL("${UPDATE_SITE}/version.json").readText()) }.getOrNull()
        // A version code of 9000 marked required makes the check find a newer, required version.
        post("$UPDATE_SITE/publish", JSONObject("""{"versionCode":9000,"versionName":"90.0","required":true}"""))
        try {
            readyPhone(PORTAL)
            launch()
            compose.waitFor("Update required")
            compose.onNodeWithTag("update_required_download").assertExists()
        } finally {
            // Restores the previous file, or a version code of 0 when there was none, so later
            // tests on the same site see no update.
            post("$UPDATE_SITE/publish", before ?: JSONObject().put("versionCode", 0))
        }
    }

    @Test
    fun backFromAScreenReturnsHome() {
        readyPhone(PORTAL)
        launch()
        compose.waitFor("Leads Feed")
        compose.onNodeWithText("Settings").performClick()
        compose.waitFor("Profile")
        // Back goes through the activity's dispatcher inside onActivity, as a system back press
        // would.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor("Leads Feed")
    }

    @Test
    fun theGlobeOpensThePortalInTheAppAndCloseReturnsToTheScreen() {
        readyPhone(PORTAL)
        launch()
        compose.waitFor("Leads Feed")
        compose.onNodeWithText("Settings").performClick()
        compose.waitFor("Profile")
        compose.onNodeWithTag("top_web_button").performClick()
        // The web screen is awaited by its test tag, as it shows no text to wait for.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("web_view_screen").fetchSemanticsNodes().isNotEmpty() }
        // webViews walks the view tree depth-first from the decor view; single() fails unless
        // exactly one WebView exists, and its last loaded URL must be the portal base.
        scenario!!.onActivity { activity ->
            fun webViews(view: View): List<WebView> = if (view is WebView) listOf(view)
                else (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { webViews((view as ViewGroup).getChildAt(it)) }
            assertEquals(PORTAL, shadowOf(webViews(activity.window.decorView).single()).lastLoadedUrl)
        }
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitFor("Profile")
    }

    @Test
    fun theRecordingTipShowsAfterSetUpAndGotItKeepsItAway() {
        readyPhone(PORTAL, tipSeen = false)
        launch()
        compose.waitFor("Enable Automatic Call Recording")
        compose.onNodeWithTag("tip_got_it_button").performClick()
        // Closing and relaunching checks that the dismissal was stored, not only hidden in that
        // activity.
        scenario!!.close()
        launch()
        compose.waitFor("Leads Feed")
        // The dashboard is awaited first so the absence check runs on a loaded screen.
        compose.onNodeWithText("Enable Automatic Call Recording").assertDoesNotExist()
    }

    companion object {
        /**
         * Ends with a slash: newAccount appends the API path straight onto it.
         */
        const val PORTAL = "http://127.0.0.1:8765/"
        /** The portal stand-in started with --require-verification (.ci/run). */
        const val VERIFYING_PORTAL = "http://127.0.0.1:8768/"
        /**
         * No trailing slash: the tests append "/version.json" and "/publish".
         */
        const val UPDATE_SITE = "http://127.0.0.1:8767"
        /**
         * Every account newAccount registers uses this password, which the sign-in test types.
         */
        const val PASSWORD = "secret12"
    }
}

/**
 * A getter, so each use reads the application of the test that is running.
 */
private val app: Application get() = RuntimeEnvironment.getApplication()

/** One process runs all the tests, and the view-model factory keeps the first Application it was given. */
internal fun freshViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/**
 * Polls for up to 20 seconds until some node's text equals this string; on timeout waitUntil
 * throws and the test fails.
 */
internal fun ComposeTestRule.waitFor(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** A new account on [portal]: its sign-in reply and email. */
private fun newAccount(portal: String): Pair<JSONObject, String> {
    // nanoTime makes each address unique, so repeated runs against the same server never register
    // a duplicate email.
    val email = "seller${System.nanoTime()}@example.com"
    val body = JSONObject().put("name", "Asha").put("company", "Acme").put("mobile", "9876543210")
        .put("email", email).put("password", MainActivityTest.PASSWORD)
    // The parsed register reply is paired with the email; signedIn reads token, user.id and
    // web_base from it.
    return post("${portal}api/app.php?action=register", body) to email
}

/** This phone signed in to [portal] before, as a saved session. */
internal fun signedIn(portal: String) {
    val reply = newAccount(portal).first
    // Stores the session so the app opens already signed in to this portal.
    WebSessionStore(app).save(
        WebAccount(baseUrl = portal, token = reply.getString("token"), userId = reply.getJSONObject("user").getInt("id"),
            userName = "Asha", webBase = reply.getString("web_base"))
    )
}

internal fun grantAll() {
    // Grants exactly what the app's own check reports as missing, so the list follows that
    // function.
    shadowOf(app).grantPermissions(*missingRuntimePermissions(app).toTypedArray())
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
}

/** Signed in and set up (and, with [tipSeen], past the tip): the app opens on its screens. */
internal fun readyPhone(portal: String, tipSeen: Boolean = true) {
    signedIn(portal)
    grantAll()
    // Consent is always granted; tipSeen decides whether the tip counts as dismissed.
    UserProfileRepository(app).apply { setConsentGranted(true); setTipDismissed(tipSeen) }
}

internal fun post(url: String, body: JSONObject): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(body.toString().toByteArray()) }
    // A 4xx or 5xx status makes inputStream throw an IOException, and a non-JSON reply throws a
    // JSONException; either fails the calling test.
    return JSONObject(connection.inputStream.bufferedReader().readText())
}
