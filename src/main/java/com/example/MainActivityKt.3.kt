package com.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.appinfo.AppDistribution
import com.example.ui.CallViewModel
import com.example.ui.components.DashboardTab
import com.example.ui.components.SettingsTab

@Composable
private fun CallAssistApp(viewModel: CallViewModel) {
    val dashboardStats by viewModel.dashboardStats.collectAsState()
    val selectedDateRange by viewModel.selectedDateRange.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    val recordingMatchStatus by viewModel.recordingMatchStatus.collectAsState()
    val isCheckingUpdate by viewModel.isCheckingUpdate.collectAsState()
    val updateCheckNote by viewModel.updateCheckNote.collectAsState()
    val updateAvailable by viewModel.updateAvailable.collectAsState()
    val webAccount by viewModel.webAccount.collectAsState()
    val pendingWebSyncCount by viewModel.pendingWebSyncCount.collectAsState()
    val uploadOnMobileData by viewModel.uploadOnMobileData.collectAsState()
    val isWebBusy by viewModel.isWebBusy.collectAsState()
    val webTestResult by viewModel.webTestResult.collectAsState()
    val verifyInfo by viewModel.verifyInfo.collectAsState()
    val tabCallCounts by viewModel.tabCallCounts.collectAsState()

    // The content box below draws only screens 0 and 4; any other value leaves it empty. The value
    // is held across recompositions but not across configuration changes, so it starts again at 0.
    var currentScreen by remember { androidx.compose.runtime.mutableIntStateOf(0) } // 0=Dashboard, 4=Settings

    val context = androidx.compose.ui.platform.LocalContext.current
    val syncProgressText by viewModel.syncProgressText.collectAsState()

    // The launcher is registered unconditionally during composition, before any branch, so the
    // registration stays stable across recompositions. The callback gets a null uri when the
    // picker is dismissed, and then nothing changes.
    val folderPickerLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // fromTreeUri can return null and a document can have no name, so the label falls back
            // to "Custom Folder" rather than failing.
            val docFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri)
            val folderName = docFile?.name ?: "Custom Folder"
            // The folder is stored before matching is started, so matching always runs after the
            // new folder is set.
            viewModel.setRecordingFolder(uri.toString(), folderName)
            viewModel.matchRecordings()
            android.widget.Toast.makeText(context, "Recording folder set to: $folderName", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // Scaffold's padding is applied to the column so content stays clear of the space the Scaffold
    // reserves.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Non-blocking update banner — tap to install.
            if (updateAvailable != null) {
                // The banner sits above the weighted content box and only takes space while an
                // update is known.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    // clickable comes before padding so the padded area also takes taps. The whole
                    // row starts the download, not just the Install label.
                    Row(
                        modifier = Modifier
                            .clickable { viewModel.downloadUpdate() }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight takes all spare width, which pushes the Install label to the
                        // right end.
                        Text(
                            text = "⬆  Update available${updateAvailable?.let { " — v${it.version}" } ?: ""}. Tap to install.",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            "Install",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
            }

            // Main Screen Content
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Switching screens removes the other branch from composition, along with any
                // state it remembers.
                when (currentScreen) {

                    0 -> DashboardTab(
                        stats = dashboardStats,
                        selectedRange = selectedDateRange,
                        onRangeSelected = { range -> viewModel.setDateRangeFilter(range) },
                        onCategorySelected = { cat -> viewModel.setCategoryFilter(cat) },
                        onResetFilters = { },
                        onCategoryToggled = { cat -> viewModel.toggleCategoryFilter(cat) },
                        customTabs = userProfile.customTabs,
                        onTabSelected = { tab -> viewModel.setActiveTab(tab) },
                        onCustomTabAdded = { tab -> viewModel.addCustomTab(tab) },
                        onCustomTabRemoved = { tab -> viewModel.removeCustomTab(tab) },
                        tabCallCounts = tabCallCounts,
                        syncProgressText = syncProgressText,
                        onCallFilterChanged = { category, measure, value -> viewModel.setCallFilter(category, measure, value) }
                    )

                    // This remember belongs to the Settings branch, so the version label is read
                    // again each time the tab is entered, not on every recomposition.
                    4 -> SettingsTab(
                        userProfile = userProfile,
                        matchStatus = recordingMatchStatus,
                        versionLabel = remember { AppDistribution.versionLabel(context) },
                        onSaveProfile = { updatedProfile -> viewModel.updateUserProfile(updatedProfile) },
                        onChooseAudioFolder = {
                            folderPickerLauncher.launch(null)
                        },
                        onCheckUpdate = { viewModel.checkForUpdate() },
                        onWebSync = { viewModel.syncCalls() },
                        onWebTest = { viewModel.testWebConnection() },
                        onWebSignIn = { viewModel.signInToWeb() },
                        onWebSignOut = { viewModel.signOutFromWeb() },
                        onRefreshStats = { viewModel.refreshDashboardStats() },
                        onClearCache = { viewModel.clearCacheIfNeeded() },
                        isCheckingUpdate = isCheckingUpdate,
                        updateAvailable = updateAvailable,
                        onFolderSelected = { viewModel.setRecordingFolder("", it) },
                        onResetData = { viewModel.resetAllData() },
                        webAccount = webAccount,
                        pendingCount = pendingWebSyncCount,
                        uploadOnMobileData = uploadOnMobileData,
                        webBusy = isWebBusy,
                        webTestResult = webTestResult,
                        onExportCalls = { viewModel.exportCalls() },
                        onImportCalls = { viewModel.importCalls() },
                        onUploadOnMobileChange = { viewModel.setUploadOnMobileData(it) },
                        onOpenPermissions = { viewModel.openPermissions() },
                        onRemoveAccount = { viewModel.removeWebAccount() },
                        onWebUrlChange = { viewModel.setWebBaseUrl(it) },
                        updateCheckNote = updateCheckNote,
                        onConfigure = { block -> viewModel.configurePlugins(block) },
                        verifyInfo = verifyInfo,
                        onProfileEdited = { profile, number, address, simInfo -> viewModel.updateFromProfileEdit(profile, number, address, simInfo) },
                        onSyncAll = { viewModel.rescanPhoneLogs() },
                        onRetentionDaysChanged = { viewModel.setRetentionMonths(it) },
                        onRestoreDefaults = { viewModel.restoreDefaults() },
                        onLanguageChanged = { viewModel.setLanguage(it) }
                    )

                }


            }
        }
    }
}
