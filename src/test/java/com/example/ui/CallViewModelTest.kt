/*
 * Robolectric tests drive CallViewModel end to end against a portal server on the loopback
 * address, content providers registered in the test, and the app's own database. Top-level helpers
 * build the view model through an activity's store, seed and read call rows, and create portal
 * accounts. Each test calls one view-model action, then polls with eventually, which steps the
 * main looper, until a state value shows the expected status text or data. The @Before hook
 * empties every table, so rows stored by one test never add to another test's counts.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.db.AppDatabase
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallRecordEntity
import com.example.data.model.DateFilterRange
import com.example.data.model.SyncScope
import com.example.data.repository.HostCallLog
import com.example.data.repository.ReadOnlyProvider
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import com.example.ui.components.VerifyState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The portal stand-in (stubs/portal.py --show-otp), which .ci/run starts on 127.0.0.1:8765. */
internal const val PORTAL = "http://127.0.0.1:8765/"

/**
 * A getter rather than a stored value, so each access returns the Application Robolectric made for
 * the current test, not one kept from an earlier test.
 */
internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The view model as CallAssistApp gets it, from an activity's store through the Android view-model
 * factory; a fresh factory, as the default one is kept from the first test's Application.
 */
internal fun newViewModel(): CallViewModel {
    // setup() moves the activity through its lifecycle so its ViewModelStore can be used; each
    // call builds a new activity, so every test gets a new view model.
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    return ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[CallViewModel::class.java]
}

/**
 * Runs the main looper (which the test thread holds), its clock keeping pace with real time, until
 * [actual] gives [expected].
 */
internal fun <T> eventually(expected: T, timeoutMs: Long = 20_000, actual: () -> T) {
    // The deadline is wall-clock time, so with the default 20_000 ms and at least 20 ms of sleep
    // per round, the loop runs at most about 1000 rounds.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (actual() != expected && System.currentTimeMillis() < deadline) {
        // The main looper is paused under Robolectric, so posted work and delays only run when
        // idleFor advances its clock; the sleep then gives IO threads and network calls real time
        // to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    // Reads the value once more, so on timeout the failure message shows the last value rather
    // than just a timeout.
    assertEquals(expected, actual())
}

/** Keeps the screens' WhileSubscribed flows running, as a collecting screen does. */
internal fun CallViewModel.watch(vararg flows: Flow<*>) = flows.forEach { flow -> viewModelScope.launch { flow.collect {} } }

/**
 * Runs on Dispatchers.IO off the test's main thread, as Room rejects database access on the main
 * thread by default.
 */
internal fun store(call: CallRecordEntity): CallRecordEntity = runBlocking(Dispatchers.IO) {
    val dao = AppDatabase.getDatabase(app).callDao()
    // Reads the row back by the id the insert returned, so callers get the generated id and stored
    // defaults; `!!` fails the test if no row comes back.
    dao.getCallById(dao.insertCall(call))!!
}

/**
 * Re-reads the row from the database, so a test sees changes the view model wrote rather than its
 * own older copy.
 */
internal fun storedCall(id: Long): CallRecordEntity = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).callDao().getCallById(id)!! }

/**
 * By default a 90-second incoming call stamped one minute before now.
 */
internal fun lead(number: String, at: Long = System.currentTimeMillis() - 60_000, type: String = "INCOMING", seconds: Int = 90) =
    CallRecordEntity(callerName = "Unknown Caller", phoneNumber = number, callType = type, timestamp = at, durationSeconds = seconds)

/** An account made on the portal before the app starts; the session store keeps it signed in. */
internal fun signedUp(mobile: String = ""): String {
    // nanoTime makes each address unique, so repeated runs against the same portal never hit an
    // account that already exists.
    val email = "seller${System.nanoTime()}@example.com"
    // Registration must succeed here, so a portal that is down or refuses the account fails the
    // test before any view-model step.
    assertTrue(WebApi(WebSessionStore(app)).register(PORTAL, "Asha", "Asha Traders", mobile, email, "secret1") is WebApi.Result.Success)
    return email
}

@RunWith(RobolectricTestRunner::class)
class CallViewModelTest {

    /**
     * Clearing runs inside runBlocking on IO, so it finishes before the test body starts.
     */
    @Before
    fun emptyDatabase() = runBlocking { withContext(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() } }

    @Test
    fun signIn() {
        val email = signedUp()
        // Drops the session signedUp left behind, so the view model starts signed out and the test
        // exercises a real sign-in.
        WebSessionStore(app).clearToken()
        val vm = newViewModel()
        assertFalse(vm.isLoggedIn.value)
        vm.signInToWeb(PORTAL, email, "secret1")
        eventually("Signed in as Asha") { vm.statusMessage.value }
        assertTrue(vm.isLoggedIn.value)
        assertEquals(email, vm.savedLoginEmail())
        assertTrue(vm.webAccount.value.isSignedIn)
    }

    @Test
    fun register() {
        val vm = newViewModel()
        // Registration goes through the view model here, with a fresh address built inline instead
        // of through signedUp.
        vm.registerUser(PORTAL, "Asha", "Asha Traders", "9876543210", "seller${System.nanoTime()}@example.com", "secret1")
        eventually("Account created & signed in as Asha") { vm.statusMessage.value }
        assertTrue(vm.isLoggedIn.value)
        assertEquals(listOf("Asha", "Asha Traders", "9876543210"), vm.userProfile.value.let { listOf(it.userName, it.companyName, it.mobileNumber) })
    }

    @Test
    fun sendOtpThenResetPassword() {
        val email = signedUp()
        val vm = newViewModel()
        var otp: String? = null
        // The code comes back through the callback; the check below waits until six characters
        // have arrived.
        vm.sendOtp(PORTAL, email) { otp = it }
        eventually(true) { otp?.length == 6 }
        var reset: Boolean? = null
        vm.resetPassword(PORTAL, email, otp!!, "secret2") { reset = it }
        eventually(true) { reset }
        assertEquals("Password reset successfully! Now sign in.", vm.statusMessage.value)
        // Logs in directly with the new password, which shows the reset took effect on the portal
        // and not only in the status text.
        assertTrue(WebApi(WebSessionStore(app)).login(PORTAL, email, "secret2", "test") is WebApi.Result.Success)
    }

    @Test
    fun testConnection() {
        val vm = newViewModel()
        vm.testWebConnection(PORTAL)
        // Checked right after the call and before the looper runs, so the busy flag must be set
        // synchronously.
        assertTrue(vm.isWebBusy.value)
        eventually("The address answered. Now sign in.") { vm.webTestResult.value }
        assertFalse(vm.isWebBusy.value)
    }

    @Test
    fun syncRecentCallLogWithProgressText() {
        val now = System.currentTimeMillis()
        // Both rows are one and two hours old, inside the 7-day window that SyncScope.RECENT
        // reads.
        HostCallLog.rows = listOf(
            arrayOf<Any?>("9876543210", null, CallLog.Calls.INCOMING_TYPE, 42, now - 3_600_000, 1L),
            arrayOf<Any?>("9000000002", "Ravi", CallLog.Calls.OUTGOING_TYPE, 0, now - 7_200_000, 2L)
        )
        // Registers HostCallLog under the call-log authority, so resolver queries against CallLog
        // reach it.
        Robolectric.setupContentProvider(HostCallLog::class.java, CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        val vm = newViewModel()
        vm.syncCalls(SyncScope.RECENT)
        // The progress text and syncing flag are set synchronously; once the sync ends, the text
        // goes back to null.
        assertEquals("Reading call log (last 7 days)...", vm.syncProgressText.value)
        assertTrue(vm.isSyncing.value)
        eventually("Added 2 new calls") { vm.statusMessage.value }
        eventually(false) { vm.isSyncing.value }
        assertNull(vm.syncProgressText.value)
    }

    @Test
    fun dateRangeChangeUpdatesDashboardStats() {
        val now = System.currentTimeMillis()
        // boundsFor returns a pair whose first item is the range start; today's start plus half
        // the time since then puts the first call inside today.
        val today = CallViewModel.boundsFor(DateFilterRange.TODAY, now).first
        val yesterday = CallViewModel.boundsFor(DateFilterRange.YESTERDAY, now).first
        store(lead("9000000001", at = today + (now - today) / 2))
        store(lead("9000000002", at = yesterday + 1_000))
        store(lead("9000000003", at = yesterday + 2_000, type = "MISSED", seconds = 0))
        val vm = newViewModel()
        vm.watch(vm.dashboardStats)
        // Only the first call counts at first, so the default range is today; after switching to
        // yesterday, the two calls there give 2, and one of them is missed.
        eventually(1) { vm.dashboardStats.value.totalCallsCount }
        vm.setDateFilterRange(DateFilterRange.YESTERDAY)
        eventually(2) { vm.dashboardStats.value.totalCallsCount }
        assertEquals(1, vm.dashboardStats.value.missedCount)
    }

    @Test
    fun openFilteredListAndClose() {
        // The same number in a spaced, prefixed form, two minutes old. With uniqueOnly, only the
        // newest incoming call of that number is expected, and the outgoing call is left out.
        store(lead("+91 98765 43210", at = System.currentTimeMillis() - 120_000))
        val newest = store(lead("9876543210"))
        store(lead("9000000001", type = "OUTGOING"))
        val vm = newViewModel()
        vm.watch(vm.filteredDashboardCalls)
        vm.openFilteredCalls(CallFilterCategory.INCOMING, uniqueOnly = true)
        assertEquals(CallViewModel.SCREEN_FILTERED, vm.currentScreen.value)
        eventually(listOf(newest.id)) { vm.filteredDashboardCalls.value.map { it.id } }
        vm.closeFilteredCalls()
        assertEquals(CallViewModel.SCREEN_HOME, vm.currentScreen.value)
        // After closing, the list goes back to all three stored calls.
        eventually(3) { vm.filteredDashboardCalls.value.size }
    }

    @Test
    fun setPersonalAndTabOnACall() {
        val call = store(lead("9000000001"))
        // The same number in another format, one minute older; marking the first call personal
        // must also mark this one.
        val other = store(lead("+91 90000 00001", at = call.timestamp - 60_000))
        val vm = newViewModel()
        vm.selectCall(call)
        vm.setCustomTab(call.id, "Supplier")
        eventually("Filed under Supplier") { vm.statusMessage.value }
        assertEquals("Supplier", storedCall(call.id).customTab)
        vm.markCallAsPersonal(call.id, true)
        eventually("9000000001 marked personal - these calls are skipped and never analysed") { vm.statusMessage.value }
        assertTrue(vm.selectedCall.value!!.isPersonal && storedCall(other.id).isPersonal)
    }

    @Test
    fun createAndRemoveACustomTab() {
        val call = store(lead("9000000001"))
        val vm = newViewModel()
        vm.watch(vm.tabCallCounts)
        vm.createTabAndApply(call.id, "Family")
        // Counts are keyed by the lower-cased tab name, so "Family" shows up as "family".
        eventually(mapOf("family" to 1)) { vm.tabCallCounts.value }
        assertEquals(listOf("Family"), vm.userProfile.value.customTabs.filter { it == "Family" })
        vm.removeCustomTab("Family")
        // Read without waiting, so the refusal is set synchronously while a call still carries the
        // tab.
        assertEquals("\"Family\" has 1 call. Move them to another tag first, then delete it.", vm.statusMessage.value)
        // An empty tab clears the call's tag, which drops the count map to empty and allows the
        // removal.
        vm.setCustomTab(call.id, "")
        eventually(emptyMap<String, Int>()) { vm.tabCallCounts.value }
        vm.removeCustomTab("Family")
        eventually("Tab \"Family\" removed") { vm.statusMessage.value }
        assertFalse("Family" in vm.userProfile.value.customTabs)
    }

    @Test
    fun saveCallerToContacts() {
        Robolectric.setupContentProvider(HostContactsBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
        // The call carries a client name, so the saved contact has a name to show in the status
        // text.
        val call = store(lead("9876543210").copy(clientName = "Asha"))
        val vm = newViewModel()
        vm.selectCall(call)
        vm.saveCallerToContacts(call)
        eventually("Saved Asha to asha@example.com") { vm.statusMessage.value }
        // After saving, the selected call takes the name the contacts lookup returns for its
        // number.
        assertEquals("Asha Rao", vm.selectedCall.value!!.callerName)
    }

    @Test
    fun pushToWeb() {
        signedUp()
        store(lead("9000000001"))
        store(lead("9000000002", type = "MISSED", seconds = 0))
        val vm = newViewModel()
        vm.watch(vm.pendingWebSyncCount)
        // Both stored calls start as pending for the web.
        eventually(2) { vm.pendingWebSyncCount.value }
        vm.pushToWeb(announce = true)
        eventually("Sent 2 calls") { vm.statusMessage.value }
        eventually(0) { vm.pendingWebSyncCount.value }
    }

    @Test
    fun analyseACallOnTheServerWithItsProgress() {
        signedUp()
        // A 4096-byte file holding a repeating byte pattern, used as the call's recording.
        val file = File(app.filesDir, "call.m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val call = store(lead("9876543210", type = "OUTGOING", seconds = 200).copy(recordingUri = Uri.fromFile(file).toString()))
        val vm = newViewModel()
        vm.analyzeCall(call)
        // "sending" is set synchronously, before any upload; the done state is matched in full,
        // both status and message.
        assertEquals("sending", vm.analysisProgress.value[call.id]?.status)
        eventually("analysing") { vm.analysisProgress.value[call.id]?.status }
        assertTrue(vm.analysisProgress.value.getValue(call.id).working)
        // The server is polled every 10 s.
        eventually(CallViewModel.AnalysisProgress("done", "Analysed. The summary is below."), 40_000) { vm.analysisProgress.value[call.id] }
    }

    @Test
    fun mobileVerificationStartThenLater() {
        // The account is made with a mobile number, so verification has a number to check.
        signedUp(mobile = "9876543210")
        val vm = newViewModel()
        vm.openMobileVerification()
        assertTrue(vm.verifyOpen.value)
        vm.startMissedCallVerification()
        assertEquals(VerifyState.Calling, vm.verifyState.value)
        // The call is placed, then after 5 s the server is asked whether it arrived.
        eventually(true, 15_000) { vm.verifyState.value is VerifyState.Checking }
        val dialed = shadowOf(app).nextStartedActivity
        // The started activity must be a direct call to the number shown.
        assertEquals(Intent.ACTION_CALL to "tel:9999900000", dialed.action to dialed.dataString)
        vm.verifyLater()
        // verifyLater resets the state to Idle, sets the later flag and closes the dialog.
        assertEquals(listOf(VerifyState.Idle, true, false), listOf(vm.verifyState.value, vm.verifyLater.value, vm.verifyOpen.value))
    }

    @Test
    fun updateCheck() {
        // A second local server, on its own port, serves update info.
        val site = "http://127.0.0.1:8767"
        fun publish(code: Int) = OkHttpClient().newCall(Request.Builder().url("$site/publish")
            .post("""{"versionCode":$code,"versionName":"3.0"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        // The system property points the update check at that server for this test only.
        System.setProperty("APP_UPDATE_URL", site)
        try {
            // Code 21 makes the check offer version "3.0"; the 20 published later gives the
            // latest-version note and no offer.
            publish(21)
            val vm = newViewModel()
            vm.checkForUpdate()
            eventually("3.0") { vm.updateAvailable.value?.versionName }
            assertNull(vm.updateCheckNote.value)
            vm.dismissUpdate()
            assertNull(vm.updateAvailable.value)
            publish(20)
            vm.checkForUpdate()
            eventually(CallViewModel.UPDATE_NOTE_LATEST) { vm.updateCheckNote.value }
            assertNull(vm.updateAvailable.value)
        } finally {
            // Resets the published code and clears the property even when an assertion fails, so
            // later tests are unaffected.
            publish(0)
            System.clearProperty("APP_UPDATE_URL")
        }
    }
}

/** The phone's contacts: a saved contact lands in account asha@example.com; 9876543210 is Asha Rao. */
class HostContactsBook : ReadOnlyProvider() {
    /**
     * Accepts any insert and returns the uri with id 7 appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 7)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            // A raw_contacts query returns the account row, a lookup ending in 9876543210 returns
            // the contact name, and any other query gives an empty cursor.
            if (uri.pathSegments.first() == "raw_contacts") addRow(arrayOf("asha@example.com"))
            else if (uri.lastPathSegment == "9876543210") addRow(arrayOf("Asha Rao"))
        }
}
