package com.example.ui

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.appinfo.AppDistribution
import com.example.data.appinfo.AppUpdate
import com.example.data.briefing.DailyBriefing
import com.example.data.briefing.DailyBriefingWorker
import com.example.data.model.SyncScope
import com.example.data.model.UserProfile
import com.example.data.recording.RecordingMatcher
import com.example.data.recording.SafFileItem
import com.example.data.repository.CallRepository
import com.example.data.repository.UserProfileRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CallViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: CallRepository = DatabaseHelper.getDatabase(application).let { db ->
        CallRepository(
            callDao = db.callDao(),
            contactDao = db.contactDao(),
            recordingDao = db.recordingDao(),
            taskDao = db.taskDao(),
            notificationDao = db.notificationDao(),
        )
    }

    private val userProfileRepository = UserProfileRepository(application)
    val userProfile: StateFlow<UserProfile> = userProfileRepository.userProfile

    // Whether the first-run permissions onboarding has been completed.
    private val _hasSeenPermissionsScreen = MutableStateFlow(false)

    // One-shot status text for the UI (null = nothing to show).
    private val _statusMessage = MutableStateFlow<String?>(null)

    // ------------------ Advanced / Global Actions ------------------

    fun clearStatusMessage() {
        _statusMessage.value = null
    }

    // ------------------ Onboarding ------------------

    /** Permissions onboarding finished — records consent and starts a recent-calls sync. */
    fun completePermissionsOnboarding() {
        userProfileRepository.setConsentGranted(true)
        _hasSeenPermissionsScreen.value = true
        // Consent is stored before the sync starts.
        syncCalls(SyncScope.RECENT)
    }

    /** Saves the phone brand override. */
    fun setPhoneBrand(key: String) {
        // Copies the current profile so that only phoneBrand changes.
        userProfileRepository.saveProfile(userProfile.value.copy(phoneBrand = key))
    }

    /** User dismissed the in-app tip. */
    fun dismissTip() {
        userProfileRepository.setTipDismissed(true)
    }

    /** Saves the profile and re-schedules (or cancels) the daily briefing to match. */
    fun saveProfile(profile: UserProfile) {
        userProfileRepository.saveProfile(profile)
        // Keeps the briefing schedule in step with the saved flag on every save, even if the flag
        // did not change.
        applyBriefingSchedule(profile.dailyBriefingEnabled)
        _statusMessage.value = "Saved"
    }

    /** true → schedule the daily briefing; false → cancel it. */
    private fun applyBriefingSchedule(enabled: Boolean) {
        val app = getApplication<Application>()
        if (enabled) DailyBriefingWorker.schedule(app) else DailyBriefingWorker.cancel(app)
    }

    /**
     * Builds yesterday's calling summary off the main thread, then hands it
     * over on the main thread.
     */
    fun shareYesterdaySummary() {
        // The database read and the summary build run on IO. Only the hand-off runs on the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            val (start, end) = DailyBriefing.yesterdayBounds()
            val calls = repository.getCallsBetweenOnce(start, end)
            val briefing = DailyBriefing.build(calls, start)
            withContext(Dispatchers.Main) {
                showBriefing(briefing)
            }
        }
    }

    // ------------------ Sharing and in-app update ------------------

    /** "Share / Send app via…" — shares this device's installed APK via the share sheet. */
    fun shareApk() {
        val app = getApplication<Application>()
        // A non-null blocker message is shown and sharing is skipped.
        AppDistribution.apkShareBlocker(app)?.let { _statusMessage.value = it; return }
        if (!AppDistribution.shareApk(app)) {
            _statusMessage.value = "Could not prepare the app file for sharing"
        }
    }

    /** "Email app" — emails this device's installed APK from this device's own mail app. */
    fun emailApk() {
        val app = getApplication<Application>()
        // Same blocker check as shareApk, so both fail the same way before any mail app is tried.
        AppDistribution.apkShareBlocker(app)?.let { _statusMessage.value = it; return }
        if (!AppDistribution.emailApk(app)) {
            _statusMessage.value = "No email app found to send the file with"
        }
    }

    // The newest available update (null = none/unknown). Set only when a check
    // reports that a newer build exists.
    private val _updateAvailable = MutableStateFlow<AppUpdate.Result.Available?>(null)
    val updateAvailable: StateFlow<AppUpdate.Result.Available?> = _updateAvailable

    // True while a check is in flight.
    private val _updateCheckNoteDummy = Unit
    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate

    // A note after the last check ("latest", or the failure reason). Null until a
    // check has run, and cleared when an update is available.
    private val _updateCheckNote = MutableStateFlow<String?>(null)
    val updateCheckNote: StateFlow<String?> = _updateCheckNote

    /**
     * Checks for an available update. Ignored while a check is already running.
     * The result is always recorded; [quiet] only suppresses the status message.
     */
    fun checkForUpdate(quiet: Boolean = false) {
        // The flag is checked and set on the calling thread before the coroutine starts, so a
        // second call made before the first check finishes is ignored.
        if (_isCheckingUpdate.value) return
        _isCheckingUpdate.value = true
        viewModelScope.launch {
            val result = AppUpdate.check(getApplication())
            // Cleared before the result is handled, so every outcome, including Failed, lets a new
            // check start.
            _isCheckingUpdate.value = false
            when (result) {
                is AppUpdate.Result.Available -> {
                    _updateAvailable.value = result
                    _updateCheckNote.value = null
                }
                is AppUpdate.Result.UpToDate -> {
                    // An up-to-date result clears any earlier Available result. A failed check
                    // leaves it in place.
                    _updateAvailable.value = null
                    _updateCheckNote.value = "latest"
                    // quiet only hides this message. The note and the update state above are still
                    // recorded.
                    if (!quiet) _statusMessage.value = "You have the latest version (${result.installed})"
                }
                is AppUpdate.Result.Failed -> {
                    // Show the failure reason instead of nothing.
                    _updateCheckNote.value = result.reason
                    if (!quiet) _statusMessage.value = result.reason
                }
            }
        }
    }

    fun dismissUpdate() {}

    /** Opens the update's download link. */
    fun downloadUpdate(apkUrl: String) {
        if (!AppDistribution.openUrl(getApplication(), apkUrl)) {
            _statusMessage.value = "Could not open the download link"
        }
    }

    /** "Share download link" — shares the manual-download link via the share sheet. */
    fun shareDownloadLink() {
        if (!AppDistribution.shareDownloadLink(getApplication())) {
            _statusMessage.value = "Nothing installed to share the link with"
        }
    }

    // ------------------ Recording folder (SAF) ------------------

    /** Saves the picked call recordings folder, then syncs recordings. */
    fun setRecordingFolder(uri: Uri, folderName: String) {
        val uriStr = uri.toString()
        userProfileRepository.setRecordingFolder(uriStr, folderName)
        _statusMessage.value = "Call recording folder set: $folderName"
        syncRecordings()
    }

    // Finds the NEWEST call-recording file the phone shows, straight from MediaStore audio,
    // with no folder picked. A match is a name containing "call", or a name with a digit
    // ending in ".m4a". Returns a friendly line, or null if nothing is found or the query fails.
    private fun newestPhoneRecording(): String? {
        // Any exception from the query becomes null, so callers treat it the same as finding
        // nothing.
        return try {
            val resolver = getApplication<Application>().contentResolver
            val projection = arrayOf(MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE)
            // Rows come sorted newest first, so the first match is the newest recording. The
            // return inside the loop leaves the whole function, and use still closes the cursor.
            resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // A null display name becomes empty, which matches no rule, so that row is
                    // skipped.
                    val name = cursor.getString(0) ?: ""
                    // Locale.ROOT keeps the lowercasing the same in every device language.
                    val lower = name.lowercase(Locale.ROOT)
                    if (lower.startsWith("call") || lower.contains("call") || (name.any { it.isDigit() } && lower.endsWith(".m4a"))) {
                        // DATE_MODIFIED is in seconds and Date takes milliseconds, so
                        // 1_700_000_000 becomes 1_700_000_000_000. Size uses integer division:
                        // 1_500 bytes shows as 1 KB, and anything under 1_024 bytes shows as 0 KB.
                        val whenTxt = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(cursor.getLong(1) * 1000L))
                        return "Found: $name (${whenTxt}, ${cursor.getLong(2) / 1024} KB)"
                    }
                }
                // Reached when no row matches. A null cursor from query also gives null through
                // ?.use.
                null
            }
        } catch (_: Exception) { null }
    }

    // Test: locate the last call recording. Two modes:
    //   1) Folder picked → show the newest file in that folder; if the folder is empty or
    //      unreadable, fall back to the phone's MediaStore.
    //   2) No folder picked → search the phone's MediaStore directly.
    fun testFindLastRecording(onResult: (String) -> Unit) {
        // Folder listing and the MediaStore query block, so they run on IO. onResult is always
        // called on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val savedUri = userProfile.value.recordingFolderUri
            if (savedUri.isNullOrBlank()) {
                // No folder picked → find a recording straight from MediaStore.
                val line = newestPhoneRecording()
                withContext(Dispatchers.Main) {
                    if (line == null) onResult("No folder picked and no recording found on this phone")
                    else onResult("No folder picked — $line")
                }
                return@launch
            }
            // A folder that can't be listed counts as empty, which triggers the MediaStore
            // fallback below.
            val files: List<SafFileItem> = try {
                RecordingMatcher.listSafFiles(getApplication(), Uri.parse(savedUri))
            } catch (_: Exception) {
                emptyList()
            }
            // Picks the latest lastModifiedMs. If several files tie, the first one listed wins.
            val newest: SafFileItem? = files.maxByOrNull { it.lastModifiedMs }
            // Runs here on IO before the switch to Main, and only when the folder gave no file.
            val fallback = if (newest == null) newestPhoneRecording() else null
            withContext(Dispatchers.Main) {
                if (newest == null) {
                    // Nothing in the folder → report what MediaStore found instead.
                    if (fallback == null) onResult("No recording found in the folder or on this phone")
                    else onResult("Nothing in the folder — $fallback")
                    return@withContext
                }
                val whenTxt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
                    .format(Date(newest.lastModifiedMs))
                val sizeKb = newest.sizeBytes / 1024
                onResult("Folder set — last call: ${newest.name} ($whenTxt, $sizeKb KB)")
            }
        }
    }

}
