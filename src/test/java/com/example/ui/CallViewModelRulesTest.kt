/*
 * Drives CallViewModel against the shared app database and the portal server. It covers date-range
 * bounds, dashboard search and filters, verification dials dropping out of the range, back
 * navigation, web account errors, sign-in on start and a sign-out by the server. It also covers
 * which calls the view model refuses to send for analysis and how custom tab names are matched.
 * Flow values arrive asynchronously, so each is watched and polled with eventually instead of read
 * once.
 */
package com.example.ui

import com.example.data.db.AppDatabase
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.DateFilterRange
import com.example.data.web.VerificationCalls
import com.example.data.web.WebSessionStore
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallViewModelRulesTest {

    @Before
    fun emptyDatabase() = runBlocking { withContext(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() } }

    /**
     * Calendar months start at 0, so month - 1 is set; clear() first zeroes the minutes, seconds
     * and milliseconds not set here.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 0) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, 0) }.timeInMillis

    @Test
    fun dateRangeBounds() {
        // Sunday 9 June 2024: the week began on Monday the 3rd.
        val sunday = at(2024, 6, 9, 15)
        // THIS_WEEK runs from Monday's midnight up to the given moment.
        assertEquals(at(2024, 6, 3) to sunday, CallViewModel.boundsFor(DateFilterRange.THIS_WEEK, sunday))
        // On a Monday the week starts at that same day's midnight.
        assertEquals(at(2024, 6, 10) to at(2024, 6, 10, 9), CallViewModel.boundsFor(DateFilterRange.THIS_WEEK, at(2024, 6, 10, 9)))
        // Yesterday and the day before end 1 ms before the next day begins.
        assertEquals(at(2024, 6, 8) to at(2024, 6, 9) - 1, CallViewModel.boundsFor(DateFilterRange.YESTERDAY, sunday))
        assertEquals(at(2024, 6, 7) to at(2024, 6, 8) - 1, CallViewModel.boundsFor(DateFilterRange.DAY_BEFORE_YESTERDAY, sunday))
        // From 31 March, last month is the whole of February, leap day included.
        val march31 = at(2024, 3, 31, 12)
        // From 31 March, LAST_MONTH ends 1 ms before 1 March, which takes in 29 February.
        assertEquals(at(2024, 2, 1) to at(2024, 3, 1) - 1, CallViewModel.boundsFor(DateFilterRange.LAST_MONTH, march31))
        assertEquals(at(2024, 3, 1) to march31, CallViewModel.boundsFor(DateFilterRange.THIS_MONTH, march31))
        // 1 January 2024 is a Monday, so the week does not reach back into 2023.
        assertEquals(at(2024, 1, 1) to at(2024, 1, 1, 8), CallViewModel.boundsFor(DateFilterRange.THIS_WEEK, at(2024, 1, 1, 8)))
    }

    @Test
    fun dashboardFilters() {
        // This call and the next are two spellings of one number, 300 s and 200 s old.
        val older = store(lead("+91 98765 43210", at = System.currentTimeMillis() - 300_000).copy(clientName = "Ravi Kumar"))
        val newer = store(lead("09876543210", at = System.currentTimeMillis() - 200_000).copy(customTab = "Supplier"))
        val outgoing = store(lead("9000000001", type = "OUTGOING").copy(location = "Pune"))
        val vm = newViewModel()
        vm.watch(vm.filteredDashboardCalls, vm.filteredNumberCounts)
        // Counts group the number's spellings together.
        eventually(mapOf("9876543210" to 2, "9000000001" to 1)) { vm.filteredNumberCounts.value }
        // The query looks in names, numbers, place, product and summary, ignoring case.
        vm.setSearchQuery("ravi")
        eventually(listOf(older.id)) { vm.filteredDashboardCalls.value.map { it.id } }
        vm.setSearchQuery("PUNE")
        eventually(listOf(outgoing.id)) { vm.filteredDashboardCalls.value.map { it.id } }
        vm.setSearchQuery("")
        // A tab filter ignores case; unique numbers keep each number's newest call.
        vm.openFilteredCalls(CallFilterCategory.ALL, customTab = "supplier")
        eventually(listOf(newer.id)) { vm.filteredDashboardCalls.value.map { it.id } }
        vm.openFilteredCalls(CallFilterCategory.ALL, uniqueOnly = true, measure = CallMeasure.ALL)
        // With uniqueOnly, the older call of 9876543210 is dropped and its newer call kept.
        eventually(listOf(outgoing.id, newer.id)) { vm.filteredDashboardCalls.value.map { it.id } }
        vm.openFilteredCalls(CallFilterCategory.INCOMING, phoneNumber = "09876543210")
        eventually(listOf(newer.id)) { vm.filteredDashboardCalls.value.map { it.id } }
    }

    @Test
    fun verificationDialsLeaveTheDashboard() {
        val dial = store(lead("9999911111", type = "OUTGOING"))
        val vm = newViewModel()
        vm.watch(vm.rangeCalls)
        eventually(listOf(dial.id)) { vm.rangeCalls.value.map { it.id } }
        // The attempt uses another spelling of the dialled number, yet the dial still leaves
        // rangeCalls.
        VerificationCalls.recordAttempt(app, "+91 99999 11111")
        eventually(emptyList<Long>()) { vm.rangeCalls.value.map { it.id } }
    }

    @Test
    fun backNavigation() {
        val vm = newViewModel()
        // With no history, goBack returns false.
        assertFalse(vm.goBack())
        vm.navigateTo(CallViewModel.SCREEN_PERMISSIONS)
        assertTrue(vm.goBack())
        assertEquals(CallViewModel.SCREEN_SETTINGS, vm.currentScreen.value)
        // A web page returns to where it was opened from; a blank address opens the home page.
        vm.openWebView("  ")
        assertEquals(vm.webHomeUrl(), vm.currentWebViewUrl.value)
        vm.openWebView("${PORTAL}signup.php")
        assertEquals("${PORTAL}signup.php", vm.currentWebViewUrl.value)
        assertTrue(vm.goBack())
        assertEquals(CallViewModel.SCREEN_SETTINGS, vm.currentScreen.value)
        // Picking another call on the detail screen keeps the first way back.
        vm.selectCall(lead("1"))
        vm.selectCall(lead("2"))
        vm.closeCallDetail()
        assertEquals(CallViewModel.SCREEN_SETTINGS, vm.currentScreen.value)
        vm.navigateTo(CallViewModel.SCREEN_FOLLOW_UPS)
        assertTrue(vm.goBack())
        // Follow-ups go back to the dashboard, not to the screen they were opened from.
        assertEquals(CallViewModel.SCREEN_DASHBOARD, vm.currentScreen.value)
    }

    @Test
    fun webAccountFailures() {
        val email = signedUp()
        val session = WebSessionStore(app)
        session.clearToken()
        val vm = newViewModel()
        vm.signInToWeb(PORTAL, email, "wrong1")
        // A second request while one runs is ignored.
        vm.testWebConnection(PORTAL)
        eventually("Your email or password was not accepted.") { vm.webError.value }
        assertFalse(vm.isWebBusy.value || vm.isLoggedIn.value)
        assertNull(vm.webTestResult.value)
        var answer: String? = "unset"
        // answer starts as "unset", so reaching null shows that the callback ran with null for an
        // unknown address.
        vm.sendOtp(PORTAL, "nobody${System.nanoTime()}@example.com") { answer = it }
        eventually(null) { answer }
        assertEquals("No account uses that email address.", vm.webError.value)
    }

    @Test
    fun rememberedLoginSignsInOnStartAndAServerSignOutIsReported() {
        val email = signedUp()
        // Remembered credentials with auto sign-in and no token, so the view model signs in when
        // it starts.
        WebSessionStore(app).apply { rememberLogin(email, "secret1", true); setAutoSignIn(true); clearToken() }
        val vm = newViewModel()
        eventually("Signed in as Asha") { vm.statusMessage.value }
        assertTrue(vm.isLoggedIn.value)
        // A password reset elsewhere signs every device out; the next upload finds out.
        var otp: String? = null
        vm.sendOtp(PORTAL, email) { otp = it }
        eventually(true) { otp != null }
        var reset = false
        // The password is reset with the OTP just received; after this the pushed call gets a
        // sign-out reply.
        vm.resetPassword(PORTAL, email, otp!!, "secret2") { reset = it }
        eventually(true) { reset }
        store(lead("9000000001"))
        vm.pushToWeb()
        eventually("Signed out by the server. Sign in again.") { vm.statusMessage.value }
        assertFalse(vm.isLoggedIn.value)
    }

    @Test
    fun callsTheServerDoesNotAnalyse() {
        val vm = newViewModel()
        val recorded = lead("9000000001").copy(recordingUri = "file:///x.m4a")
        // Each copy breaks one rule, checked in this order: personal, a Family tab, a blank
        // recording, and then not being signed in.
        vm.analyzeCall(recorded.copy(isPersonal = true))
        assertEquals("Personal calls are not analysed", vm.statusMessage.value)
        vm.analyzeCall(recorded.copy(customTab = "Family"))
        assertEquals("Calls filed under Family are not analysed", vm.statusMessage.value)
        vm.analyzeCall(recorded.copy(recordingUri = " "))
        assertEquals("No recording found for this call yet", vm.statusMessage.value)
        vm.analyzeCall(recorded)
        assertEquals("Sign in to CallAssist Web - calls are analysed on the server", vm.statusMessage.value)
        // None of the refused calls starts an analysis.
        assertTrue(vm.analysisProgress.value.isEmpty())
    }

    @Test
    fun customTabNames() {
        val calls = (1..3).map { store(lead("900000000$it")) }
        val vm = newViewModel()
        vm.watch(vm.tabCallCounts)
        // A blank name is ignored and sets no message.
        vm.addCustomTab("  ")
        assertNull(vm.statusMessage.value)
        // The name is trimmed to Work before it is stored.
        vm.addCustomTab(" Work ")
        assertEquals("Tab \"Work\" added", vm.statusMessage.value)
        // The stored spelling wins over the typed one, and no second tab is added.
        calls.forEach { vm.createTabAndApply(it.id, "WORK\n") }
        // Tab counts are keyed by the lower-case name.
        eventually(mapOf("work" to 3)) { vm.tabCallCounts.value }
        assertEquals(1, vm.userProfile.value.customTabs.count { it.equals("work", ignoreCase = true) })
        assertEquals("Work", storedCall(calls[0].id).customTab)
        vm.removeCustomTab("Work")
        // A tab still used by calls is not removed; the message gives the count, 3.
        assertEquals("\"Work\" has 3 calls. Move them to another tag first, then delete it.", vm.statusMessage.value)
    }
}
