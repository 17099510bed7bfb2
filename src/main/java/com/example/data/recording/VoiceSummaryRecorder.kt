package com.example.data.recording

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

class VoiceSummaryRecorder(private val context: Context) {
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    private var currentOutputFile: File? = null

    /**
     * The call id and millisecond timestamp go into the name, so repeated recordings for one call
     * normally get separate files.
     */
    fun startRecording(callId: Long): File? {
        // MediaRecorder can throw while being configured, prepared or started. Any failure
        // yields null and leaves no half-configured recorder behind.
        return try {
            val voiceDir = File(context.filesDir, "voice_summaries")
            if (!voiceDir.exists()) {
                voiceDir.mkdirs()
            }
            val timestamp = System.currentTimeMillis()
            val outputFile = File(voiceDir, "summary_call_${callId}_$timestamp.m4a")
            // Stored before the recorder is built so the catch block can delete this file.
            currentOutputFile = outputFile

            val recorder: MediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }

            // Stored before it is configured so the catch block can release it.
            mediaRecorder = recorder
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, then prepare before start.
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                // 32000 bit/s is 4000 bytes per second, so a 25-second recording holds about 100
                // KB of audio.
                setAudioEncodingBitRate(32000) // Keep encoded bit-rate very low
                setAudioSamplingRate(16000)
                setOutputFile(outputFile.absolutePath)
                // Reaching the limit stops capture, but isRecording stays true until stopRecording
                // is called.
                setMaxDuration(25 * 1000)      // Max duration of 25 seconds
                prepare()
                start()
            }

            isRecording = true
            outputFile
        } catch (e: Exception) {
            Log.e("VoiceSummaryRecorder", "Failed to start voice recorder: ${e.message}", e)
            // Drop the partially-written file and never share a recorder that failed to start.
            currentOutputFile?.delete()
            currentOutputFile = null
            mediaRecorder?.release()
            mediaRecorder = null
            isRecording = false
            null
        }
    }

    fun stopRecording(): File? {
        // Without a successful start there is no recorder or file to return.
        if (!isRecording) return null
        return try {
            mediaRecorder?.apply {
                stop()
                release()
            }
            mediaRecorder = null
            isRecording = false
            currentOutputFile
        } catch (e: Exception) {
            Log.e("VoiceSummaryRecorder", "Failed to stop voice recorder: ${e.message}", e)
            // A failed stop leaves an unusable file, so discard it instead of returning it.
            try {
                currentOutputFile?.delete()
            } catch (deleteError: Exception) {
                Log.w("VoiceSummaryRecorder", "Could not delete part-written file: ${deleteError.message}")
            }
            currentOutputFile = null
            mediaRecorder?.release()
            mediaRecorder = null
            isRecording = false
            null
        }
    }

    val isCurrentlyRecording: Boolean
        get() = isRecording
}
