package com.example.ui

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CallRecordEntity
import com.example.data.recording.AudioInspector
import com.example.data.recording.VoiceSummaryRecorder
import com.example.data.repository.CallRepository
import com.example.data.web.WebApi
import com.example.data.web.WebSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of CallViewModel: starting and following the server analysis of a call,
// editing action items and WhatsApp replies, voice summary recording, and audio playback.
// Members used here but declared in other parts:
//   fun sendForServerAnalysis(s: String? = null)
//   fun setProgress(callId: Long, status: String, message: String)
//   private suspend fun followAnalysis(call: CallRecordEntity)
class CallViewModel(application: Application) : AndroidViewModel(application) {
    // Dependencies
    private val repository = CallRepository(CallDatabase.getDatabase(application).callRecordDao())
    private val voiceRecorder = VoiceSummaryRecorder(application)
    private val webSession = WebSessionStore(application)
    private val webApi = WebApi { application.applicationContext }

    // UI state
    private val _selectedCall = MutableStateFlow<CallRecordEntity?>(null)

    private val _isVoiceRecording = MutableStateFlow(false)

    private val _isPlayingAudio = MutableStateFlow(false)

    // Status message shown to the user
    private val _statusMessage = MutableStateFlow<String?>(null)

    // Server analysis progress, keyed by call id
    private val _analysisProgress = MutableStateFlow<Map<Long, AnalysisProgress>>(emptyMap())

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Asks CallAssist Web to analyse the call and, once the request is accepted,
     * follows the analysis on the server.
     */
    fun analyzeCall(call: CallRecordEntity) {
        // The checks run in a fixed order, and only the first failing one sets the status message.
        if (!call.isUnclassified) {
            _statusMessage.value = if (call.isPersonal)
                "Personal calls are not analysed"
            else
                "Calls filed under ${call.customTab} are not analysed"
            return
        }
        if (call.recordingUri.isNullOrBlank()) {
            _statusMessage.value = "No recording found for this call yet"
            return
        }
        if (webSession.account.value.isSignedIn.not()) {
            _statusMessage.value = "Sign in to CallAssist Web - calls are analysed on the server"
            return
        }

        // Don't stack a second request onto one that is already in flight.
        if (_analysisProgress.value[call.id]?.working == true) return

        // Progress is set before the coroutine starts, so a second tap right away already sees a
        // working status in the check above and returns.
        setProgress(call.id, "sending", "Sending the call and its recording to the server.")
        viewModelScope.launch(Dispatchers.IO) {
            // The recording is a local file, so the server can only analyse it
            // once a sync has carried it up.
            repository.pushToWeb(getApplication())
            when (val request = webApi.requestAnalysis(call.webCallId())) {
                is WebApi.Result.Success -> {
                    // The result is applied on the main thread. Following the analysis then
                    // carries on in the IO coroutine.
                    withContext(Dispatchers.Main) {
                        applyAnalysisResult(call, request)
                    }
                    followAnalysis(call)
                }
                is WebApi.Result.SignedOut -> withContext(Dispatchers.Main) {
                    signOutDuringAnalysis(call)
                }
                is WebApi.Result.Failure -> withContext(Dispatchers.Main) {
                    reportAnalysisFailure(call, request)
                }
            }
        }
    }

    /**
     * Analysis happens on the server; this hands the pending calls to
     * [sendForServerAnalysis].
     */
    fun analyzeAllPending() {
        sendForServerAnalysis()
    }

    // Interactive properties
    fun toggleActionItem(callId: Long, itemId: String) {
        viewModelScope.launch {
            val updated = repository.toggleActionItemStatus(callId, itemId)
            // Only the open call is replaced. A null result leaves the view unchanged.
            if (_selectedCall.value?.id == callId && updated != null) {
                _selectedCall.value = updated
            }
        }
    }

    fun updateWhatsappReply(callId: Long, newReply: String) {
        viewModelScope.launch {
            repository.updateWhatsappReply(callId, newReply)
            // The call is read again so the open call shows the stored reply. The confirmation is
            // shown even if no call is found.
            val updated = repository.getCallById(callId)
            if (_selectedCall.value?.id == callId && updated != null) {
                _selectedCall.value = updated
            }
            _statusMessage.value = "WhatsApp message updated"
        }
    }

    // Voice summary recording
    fun startVoiceSummaryRecording(callId: Long) {
        val path = voiceRecorder.startRecording(callId)
        // A null path means recording did not start.
        if (path != null) {
            _isVoiceRecording.value = true
            _statusMessage.value = "Recording 20-sec voice summary... Speak now"
        } else {
            _statusMessage.value = "Unable to start voice recording. Check microphone permission."
        }
    }

    fun stopVoiceSummaryRecording(callId: Long) {
        val recordingFile = voiceRecorder.stopRecording()
        // The flag is cleared even when stopRecording returns no file.
        _isVoiceRecording.value = false

        // A recording without a usable audio stream is dropped before it is attached.
        if (recordingFile != null && recordingFile.exists()) {
            val inspection = AudioInspector.inspect(getApplication(), recordingFile)
            if (!inspection.isUsable) {
                recordingFile.delete()
                // A missing problem text falls back to a generic message.
                _statusMessage.value = inspection.problem ?: "Voice summary discarded"
                return
            }
        }

        // This check runs again because the usable-file branch above does not return.
        if (recordingFile != null && recordingFile.exists()) {
            viewModelScope.launch(Dispatchers.IO) {
                repository.attachVoiceSummaryRecording(callId, recordingFile.absolutePath)
                val updated = repository.getCallById(callId)
                withContext(Dispatchers.Main) {
                    // Keep the open call in sync with the attached summary.
                    if (_selectedCall.value?.id == callId && updated != null) {
                        _selectedCall.value = updated
                    }
                }
                // The call is analysed again from the re-read record. analyzeCall's own checks
                // decide whether a request is sent, and it is called from the IO coroutine here.
                if (updated != null) {
                    analyzeCall(updated)
                }
            }
        } else {
            _statusMessage.value = "Voice summary discarded"
        }
    }

    fun togglePlayRecording(uriString: String) {
        try {
            // A toggle while playing always stops and releases the player. The uri passed in is
            // then ignored.
            if (_isPlayingAudio.value) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
                _isPlayingAudio.value = false
            } else {
                val uri = Uri.parse(uriString)
                val inspection = AudioInspector.inspect(getApplication(), uri)
                if (!inspection.isUsable) {
                    _statusMessage.value = inspection.problem ?: "This recording cannot be played"
                    return
                }
                val player = MediaPlayer()
                player.setDataSource(getApplication(), uri)
                // When playback ends by itself, the player releases itself and clears the field,
                // so the next toggle starts a new player.
                player.setOnCompletionListener {
                    _isPlayingAudio.value = false
                    player.release()
                    mediaPlayer = null
                }
                player.prepare()
                player.start()
                // The field and flag are set only after prepare and start succeed. A failure
                // leaves them to the catch block.
                mediaPlayer = player
                _isPlayingAudio.value = true
            }
        } catch (e: Exception) {
            Log.e("CallViewModel", "Failed playing audio: ${e.message}", e)
            _statusMessage.value = "Error playing recording: ${e.localizedMessage}"
            _isPlayingAudio.value = false
            mediaPlayer = null
        }
    }

    /**
     * Progress of CallAssist Web's analysis of one call.
     *
     * [working] is true while the status is `sending`, `analysing`, `retrying`,
     * `waiting` or `not_synced`; [failed] is true for `failed`.
     */
    data class AnalysisProgress(val status: String, val message: String) {
        /**
         * "not_synced" counts as working, so while the call waits for a sync, analyzeCall will not
         * send another request.
         */
        val working: Boolean get() = status in setOf("sending", "analysing", "retrying", "waiting", "not_synced")
        val failed: Boolean get() = status == "failed"
    }

    override fun onCleared() {
        super.onCleared()
        // Releasing the player here frees it if the view model goes away during playback.
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
