/*
 * Exercises each main screen of MainActivity with calls written straight into the app's database.
 * Before each test the tables are cleared, the view-model factory reset and the phone made ready
 * on the portal, so every launch opens on the dashboard. Tests store rows with the lead and store
 * helpers, move between screens by bottom-bar text and test tags, and wait on visible text with
 * waitFor or waitUntilGone. eventually polls a stored row for changes made through a screen.
 */
package com.example

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.data.db.AppDatabase
import com.example.ui.app
import com.example.ui.eventually
import com.example.ui.lead
import com.example.ui.store
import com.example.ui.storedCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each screen through MainActivity, reached by the bottom bar and the screens' own controls. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * An empty rule: it only finds the Compose hierarchy of the activity that launch starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept so close can end the activity; it stays null if a test never launches.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun readyPhoneWithAnEmptyDatabase() {
        // Room's clearAllTables must not run on the main thread, so it runs on the IO dispatcher
        // while runBlocking holds the test until it is done.
        runBlocking { withContext(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() } }
        freshViewModelFactory()
        // Stored rows must exist before launch, so each test stores its leads first and then calls
        // launch.
        readyPhone(MainActivityTest.PORTAL)
    }

    @After
    fun close() {
        scenario?.close()
    }

    /** Starts the app as the launcher does and waits for its home screen. */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitFor("Leads Feed")
    }

    /**
     * The opposite of waitFor: polls for up to 20 seconds until no node has this text.
     */
    private fun waitUntilGone(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun dashboardShowsTheStoredCallsAndABreakdownCellOpensTheirList() {
        // Two calls from one number: the table should count 2 calls while the Callers stat counts
        // 1 caller.
        store(lead("9800000001"))
        store(lead("9800000001"))
        launch()
        // Counts a "2" only inside the breakdown table, so numbers elsewhere on the screen do not
        // match.
        val calls = hasText("2") and hasAnyAncestor(hasTestTag("call_breakdown_table"))
        compose.waitUntil(20_000) { compose.onAllNodes(calls).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("stat_Callers").assertTextContains("1")

        // The first "2" of the table is the Incoming row's Calls cell.
        compose.onAllNodes(calls).onFirst().performScrollTo().performClick()
        // The list's heading names the category with its count, here both stored calls.
        compose.waitFor("Incoming (2)")
    }

    @Test
    fun theFilteredListNarrowsBySearchCategoryAndNumber() {
        // The returned row carries its database id, which the later row tag needs.
        val asha = store(lead("9800000001").copy(callerName = "Asha Rao"))
        store(lead("9800000002", type = "OUTGOING").copy(callerName = "Ravi Kumar"))
        launch()
        compose.onNodeWithText("Dashboard").performClick()
        compose.waitFor("Ravi Kumar")
        // The lowercase search matches the other name too, so the search ignores case.
        compose.onNodeWithTag("calls_search").performTextInput("asha")
        waitUntilGone("Ravi Kumar")
        compose.onNodeWithText("Asha Rao").assertExists()
        // Clearing the search brings both calls back before the category check.
        compose.onNodeWithTag("calls_search").performTextReplacement("")

        // Category tags carry the call type; OUTGOING leaves only the outgoing call.
        compose.onNodeWithTag("category_OUTGOING").performScrollTo().performClick()
        waitUntilGone("Asha Rao")
        compose.onNodeWithText("Ravi Kumar").assertExists()
        compose.onNodeWithTag("category_ALL").performScrollTo().performClick()
        compose.waitFor("Asha Rao")

        // Tapping a row's number narrows the list to that number; All numbers lifts the filter.
        compose.onNodeWithTag("row_number_${asha.id}").performClick()
        waitUntilGone("Ravi Kumar")
        compose.onNodeWithText("All numbers").performClick()
        compose.waitFor("Ravi Kumar")
    }

    @Test
    fun leadDetailShowsTheAnalysisAndStoresHotWithItsMessage() {
        // An analysed call; actionItemsJson is a JSON array whose task the screen lists.
        val stored = store(
            lead("9800000001").copy(
                callerName = "Asha Rao", isAnalyzed = true, summary = "Wants twenty chairs by Friday", requirement = "Office chairs",
                actionItemsJson = """[{"id":"a1","task":"Send the quote"}]""", whatsappReply = "Hi Asha, the quote follows.",
            )
        )
        launch()
        compose.onNodeWithText("Dashboard").performClick()
        compose.waitFor("Asha Rao")
        compose.onNodeWithText("Asha Rao").performClick()
        compose.waitFor("Wants twenty chairs by Friday")
        compose.onNodeWithText("Office chairs").assertExists()
        compose.onNodeWithText("Send the quote").assertExists()
        compose.onNodeWithTag("whatsapp_reply").assertTextContains("Hi Asha, the quote follows.")

        compose.onNodeWithTag("tag_temp_HOT").performScrollTo().performClick()
        compose.waitFor("Lead marked as hot")
        // Polls the stored row until its temperature reads HOT, rather than reading it once after
        // the message.
        eventually("HOT") { storedCall(stored.id).leadTemperature }
    }

    @Test
    fun settingsSavesAProfileFieldAndSignsOut() {
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.waitFor("Profile")
        // Tapping the row opens an editor whose field is tagged settings_edit_field.
        compose.onNodeWithTag("settings_Name").performClick()
        compose.onNodeWithTag("settings_edit_field").performTextReplacement("Asha Rao")
        compose.onNodeWithText("Save").performClick()
        compose.waitFor("Saved")
        compose.onNodeWithTag("settings_Name").assertTextContains("Asha Rao")
        // The save's message times out first: its snackbar covers the button.
        compose.mainClock.advanceTimeBy(10_000)
        // Signing out returns the app to the sign-in screen.
        compose.onNodeWithTag("settings_logout").performScrollTo().performClick()
        compose.waitFor("Sign in to CallAssist")
    }

    @Test
    fun followUpsListsTheCallsWithAFollowUpDateByTheirNames() {
        // Only calls with a follow-up date are listed, so the one without a date must not appear.
        store(lead("9800000001").copy(clientName = "Meera", nextFollowUpDate = "2030-01-05"))
        store(lead("9800000002").copy(clientName = "Kiran"))
        // No client was named on this call: its card shows the contact's name.
        store(lead("9800000003").copy(callerName = "Ravi Kumar", nextFollowUpDate = "2030-01-06"))
        launch()
        compose.onNodeWithText("Follow-ups").performClick()
        compose.waitFor("Meera")
        compose.onNodeWithText("2030-01-05").assertExists()
        compose.onNodeWithText("Ravi Kumar").assertExists()
        compose.onNodeWithText("Kiran").assertDoesNotExist()
    }

    @Test
    fun followUpsOrderMeetingsByDateWhetherOrNotAFollowUpDateIsSet() {
        // The earlier meeting has no follow-up date, yet it is expected above the later one that
        // has one.
        store(lead("9800000004").copy(clientName = "Bela", meetingDate = "2030-01-03", nextFollowUpDate = "2030-01-08"))
        store(lead("9800000005").copy(clientName = "Anil", meetingDate = "2030-01-02"))
        launch()
        compose.onNodeWithText("Follow-ups").performClick()
        compose.waitFor("Anil")
        // Compares tops in root coordinates: a smaller top means higher on the screen.
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Anil") < top("Bela"))
    }
}
