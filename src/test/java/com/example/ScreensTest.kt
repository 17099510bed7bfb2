package com.example

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.db.AppDatabase
import com.example.data.model.CallFilterCategory
import com.example.ui.app
import com.example.ui.eventually
import com.example.ui.lead
import com.example.ui.newViewModel
import com.example.ui.signedUp
import com.example.ui.store
import com.example.ui.storedCall
import com.example.ui.components.DashboardScreen
import com.example.ui.components.FollowUpsTab
import com.example.ui.components.LeadDetailScreen
import com.example.ui.components.SettingsScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each screen as the shell calls it, with the view model the app builds over the app's database. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createComposeRule()
    @Before
    fun emptyDatabase() = runBlocking { withContext(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() } }

    @Test
    fun dashboardShowsTheStoredCallsAndABreakdownCellOpensTheirList() {
        store(lead("9800000001"))
        store(lead("9800000001"))
        val vm = newViewModel()
        compose.setContent {
            val stats by vm.dashboardStats.collectAsStateWithLifecycle()
            val range by vm.selectedDateRange.collectAsStateWithLifecycle()
            val counts by vm.tabCallCounts.collectAsStateWithLifecycle()
            val profile by vm.userProfile.collectAsStateWithLifecycle()
            DashboardScreen(
                stats = stats, selectedDateRange = range, tabCallCounts = counts, customTabs = profile.customTabs,
                onSelectDateRange = { onDateFilterRangeSelected(vm, it) },
                onOpenCategory = { onCategoryOpened(vm, it) },
                onOpenCategoryUnique = { onCategoryOpenedUnique(vm, it) },
                onOpenMeasure = { category, measure, unique -> onMeasureOpened(vm, category, measure, unique) },
                onOpenTab = { onTabOpened(vm, it) },
                onAddTab = { onCustomTabAdded(vm, it) },
                onRemoveTab = { onCustomTabRemoved(vm, it) },
            )
        }
        val calls = hasText("2") and hasAnyAncestor(hasTestTag("call_breakdown_table"))
        compose.waitUntil(5_000) { compose.onAllNodes(calls).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("stat_Callers").assertTextContains("1")

        // The first "2" of the table is the Incoming row's Calls cell.
        compose.onAllNodes(calls).onFirst().performScrollTo().performClick()
        assertEquals(6, vm.currentScreen.value)
        assertEquals(CallFilterCategory.INCOMING, vm.dashboardCategoryFilter.value)
        assertEquals(false, vm.uniqueOnly.value)
    }

    @Test
    fun searchingTheFilteredListNarrowsIt() {
        store(lead("9800000001").copy(callerName = "Asha Rao"))
        store(lead("9800000002").copy(callerName = "Ravi Kumar"))
        val vm = newViewModel()
        onCategoryOpened(vm, CallFilterCategory.ALL)
        compose.setContent {
            callAssistMainContent(
                vm,
                vm.filteredDashboardCalls.collectAsStateWithLifecycle(),
                vm.dashboardCategoryFilter.collectAsStateWithLifecycle(),
                vm.searchQuery.collectAsStateWithLifecycle(),
                vm.userProfile.collectAsStateWithLifecycle(),
                vm.dashboardTabFilter.collectAsStateWithLifecycle(),
                vm.uniqueOnly.collectAsStateWithLifecycle(),
                vm.isAnalyzingCallId.collectAsStateWithLifecycle(),
                vm.filteredNumberCounts.collectAsStateWithLifecycle(),
                PaddingValues(),
            )
        }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ravi Kumar")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("calls_search").performTextInput("asha")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ravi Kumar")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Asha Rao").assertExists()
    }

    @Test
    fun leadDetailShowsTheAnalysisAndStoresHot() {
        val stored = store(
            lead("9800000001").copy(
                isAnalyzed = true, summary = "Wants twenty chairs by Friday", requirement = "Office chairs",
                actionItemsJson = """[{"id":"a1","task":"Send the quote"}]""", whatsappReply = "Hi Asha, the quote follows.",
            )
        )
        val vm = newViewModel()
        vm.selectCall(stored)
        compose.setContent {
            val selected by vm.selectedCall.collectAsStateWithLifecycle()
            val recording by vm.isVoiceRecording.collectAsStateWithLifecycle()
            val playing by vm.isPlayingAudio.collectAsStateWithLifecycle()
            val profile by vm.userProfile.collectAsStateWithLifecycle()
            val progress by vm.analysisProgress.collectAsStateWithLifecycle()
            val call = selected ?: return@setContent
            LeadDetailScreen(
                call = call, onBack = { onCloseCallDetail(vm) }, isAnalyzing = progress[call.id]?.working == true,
                onAnalyze = { onAnalyzeCall(vm, it) },
                onUpdateTemperature = { callId, temp -> onLeadTemperatureSet(vm, callId, temp) },
                isVoiceRecording = recording, isPlayingAudio = playing,
                onVoicePlay = { onPlayRecordingToggled(vm, it) },
                webUrl = vm.webUrlForCall(call), onOpenWeb = { onOpenWebView(vm, it) },
                customTabs = profile.customTabs, historyCallCount = 1,
                analysisPhaseMessage = progress[call.id]?.status, analyzeProgressMessage = progress[call.id]?.message,
                onToggleActionItem = { callId, item -> onActionItemToggled(vm, callId, item) },
                onUpdateWhatsappReply = { callId, reply -> onWhatsappReplyChanged(vm, callId, reply) },
                onStartVoiceSummary = { onVoiceSummaryRecordingStarted(vm, it) },
                onStopVoiceSummary = { onVoiceSummaryRecordingStopped(vm, it) },
                onSetPersonal = { callId, personal -> onPersonalMarked(vm, callId, personal) },
                onSaveToContacts = { onSaveCallerToContacts(vm, it) },
                onSetCustomTab = { callId, tab -> onCustomTabSet(vm, callId, tab) },
                onCreateTab = { callId, name -> onCreateTabAndApply(vm, callId, name) },
            )
        }
        compose.onNodeWithText("Wants twenty chairs by Friday").assertExists()
        compose.onNodeWithText("Office chairs").assertExists()
        compose.onNodeWithText("Send the quote").assertExists()
        compose.onNodeWithTag("whatsapp_reply").assertTextContains("Hi Asha, the quote follows.")

        compose.onNodeWithTag("tag_temp_HOT").performScrollTo().performClick()
        eventually("HOT") { storedCall(stored.id).leadTemperature }
    }

    @Test
    fun settingsSavesAProfileFieldAndSignsOut() {
        signedUp()
        val vm = newViewModel()
        compose.setContent {
            val profile by vm.userProfile.collectAsStateWithLifecycle()
            val account by vm.webAccount.collectAsStateWithLifecycle()
            val match by vm.recordingMatchStatus.collectAsStateWithLifecycle()
            SettingsScreen(
                profile = profile, recordingMatchStatus = match, syncProgressText = null,
                onOpenFolderPicker = {}, onTestFindLastRecording = { testFindLastRecordingClicked(vm, it) },
                onSetPhoneBrand = { phoneBrandChanged(vm, it) }, onSaveProfile = { onProfileSaved(vm, it) },
                onUpdateProfileField = { p, name, mobile, email -> profileSaved(vm, p, name, mobile, email) },
                verifyInfo = null, onStartVerification = { mobileVerificationClicked(vm) },
                onSendEmailVerification = { emailVerificationSent(vm, it) }, onRefreshVerifyInfo = { verifyInfoRefreshClicked(vm) },
                onCheckUpdate = { checkForUpdate(vm) }, isCheckingUpdate = false, updateCheckNote = null, updateAvailable = null,
                onDownloadUpdate = { downloadUpdateFromUrl(vm, it) }, onDismissUpdate = { dismissUpdate(vm) },
                webAccount = account, webBusy = false, webTestResult = null, pendingWebSyncCount = 0, uploadOnMobileData = false,
                onUpdateUploadOnMobileData = { uploadOnMobileDataChanged(vm, it) }, onTestConnection = { testWebConnection(vm) },
                onSyncNow = { pushToWebClicked(vm) }, onOpenWeb = { openWebViewClicked(vm) },
                onDismissPasswordNotice = { dismissPasswordNoticeClicked(vm) },
                onShareYesterdaySummary = { shareYesterdaySummary(vm) }, onShareApk = { shareApk(vm) },
                onEmailApk = { emailApk(vm) }, onShareDownloadLink = { shareDownloadLink(vm) },
                onOpenPermissions = { navigateToSettings(vm) }, onLogout = { logout(vm) },
            )
        }
        compose.onNodeWithTag("settings_Name").performClick()
        compose.onNodeWithTag("settings_edit_field").performTextReplacement("Asha Rao")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { vm.userProfile.value.userName == "Asha Rao" }

        compose.onNodeWithTag("settings_logout").performScrollTo().performClick()
        eventually(false) { vm.isLoggedIn.value }
        assertEquals(false, vm.webAccount.value.isSignedIn)
    }

    @Test
    fun followUpsListsACallWithAFollowUpDate() {
        store(lead("9800000001").copy(clientName = "Meera", nextFollowUpDate = "2030-01-05"))
        store(lead("9800000002").copy(clientName = "Kiran"))
        val vm = newViewModel()
        compose.setContent {
            val calls by vm.followUpCalls.collectAsStateWithLifecycle()
            FollowUpsTab(
                calls = calls,
                onCallClick = { vm.selectCall(it) },
                onToggleActionItem = { callId, item -> onActionItemToggled(vm, callId, item) },
            )
        }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Meera")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2030-01-05").assertExists()
        compose.onNodeWithText("Kiran").assertDoesNotExist()
    }
}
