package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.SyncScope
import com.example.data.repository.CallRepository
import com.example.data.web.WebSessionStore
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// This file shows one part of the CallViewModel class: the sync, recording-match and
// server-analysis actions, plus the analysis progress state. Members used here but
// declared in other parts:
//   val userProfile: StateFlow<UserProfile>
//   fun pushToWeb(force: Boolean = false)
//   class AnalysisProgress(status: String, message: String)
class CallViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val repository = CallRepository.getInstance(application)
    private val webSession = WebSessionStore(application)

    private val _isSyncing = MutableStateFlow(false)
    private val _syncProgressText = MutableStateFlow<String?>(null)
    private var syncJob: Job? = null
    private val _statusMessage = MutableStateFlow<String?>(null)

    // Per-call analysis progress, keyed by call id.
    private val _analysisProgress = MutableStateFlow<Map<Long, AnalysisProgress>>(emptyMap())
    val analysisProgress: StateFlow<Map<Long, AnalysisProgress>> = _analysisProgress.asStateFlow()

    // Imports the call log for the scope and optionally links recordings to the imported calls.
    fun syncCalls(scope: SyncScope, thenFindRecordings: Boolean) {
        // A call while a sync is running is ignored; the finally block clears the flag however the
        // job ends.
        if (_isSyncing.value) return
        _isSyncing.value = true
        _syncProgressText.value = "Reading call log (${scope.label.lowercase(Locale.ROOT)})..."
        syncJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val count = repository.importCallLogs(getApplication<Application>(), scope)
                val matched = if (thenFindRecordings) {
                    _syncProgressText.value = "Looking for call recordings..."
                    repository.matchRecordings(
                        getApplication<Application>(),
                        userProfile.value.recordingFolderUri.ifBlank { null },
                        scope
                    ) { done, total ->
                        _syncProgressText.value = "Looking for call recordings... ($done/$total)"
                    }
                } else {
                    // Without the recording search, the status reports 0 recordings linked.
                    0
                }
                withContext(Dispatchers.Main) {
                    _statusMessage.value = "Synced $count calls, $matched recordings linked"
                }
                // Reached only after both steps succeed; a failed or stopped sync pushes nothing.
                pushToWeb()
            } catch (e: CancellationException) {
                _statusMessage.value = "Sync stopped"
                throw e
            } catch (e: Exception) {
                _statusMessage.value = "Sync error: ${e.localizedMessage ?: "Unknown error"}"
            } finally {
                _isSyncing.value = false
                _syncProgressText.value = null
            }
        }
    }

    // Looks for recordings of calls already imported.
    fun syncRecordings(scope: SyncScope = SyncScope.RECENT) {
        if (_isSyncing.value) return
        _isSyncing.value = true
        _syncProgressText.value = "Looking for call recordings..."
        syncJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // A blank folder setting is passed on as null rather than as an empty string.
                val folderUri = userProfile.value.recordingFolderUri.ifBlank { null }
                val matched = repository.matchRecordings(
                    getApplication<Application>(),
                    folderUri,
                    scope
                ) { done, total ->
                    _syncProgressText.value = "Looking for call recordings... ($done/$total)"
                }
                // For example, 1 gives "Linked 1 recording" and 3 gives "Linked 3 recordings".
                _statusMessage.value = if (matched > 0) {
                    "Linked $matched recording${if (matched == 1) "" else "s"}"
                } else {
                    "No new recordings found"
                }
                pushToWeb()
            } catch (e: CancellationException) {
                _statusMessage.value = "Sync stopped"
                throw e
            } catch (e: Exception) {
                _statusMessage.value = "Recording search failed: ${e.localizedMessage ?: "Unknown error"}"
            } finally {
                _isSyncing.value = false
                _syncProgressText.value = null
            }
        }
    }

    fun syncAnalysis() {
        sendForServerAnalysis()
    }

    // Calls are analysed on the server; this only pushes them and reports where results appear.
    private fun sendForServerAnalysis(callerName: String? = null) {
        // When signed out, nothing is pushed and only the prompt is shown.
        if (!webSession.account.value.isSignedIn) {
            _statusMessage.value = "Sign in to CallAssist Web - calls are analysed on the server"
            return
        }
        pushToWeb()
        _statusMessage.value = if (callerName != null) {
            "Sent to the server for analysis. Open on web to see the summary for $callerName."
        } else {
            "Sent to the server for analysis. Results appear on the web."
        }
    }

    fun cancelSync() {
        // Does nothing if no sync has started; a running job ends through the "Sync stopped" path.
        syncJob?.cancel()
    }

    private fun setProgress(callId: Long, status: String, message: String) {
        // Builds a new map so the StateFlow emits; a later call for the same call id replaces its
        // earlier entry.
        _analysisProgress.value = _analysisProgress.value + (callId to AnalysisProgress(status, message))
    }

}
