package com.example.data.recording

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File

/**
 * Sanity-checks a recording.
 *
 * It reads duration from [MediaMetadataRetriever] and file size from the underlying storage.
 */
object AudioInspector {

    private const val TAG = "AudioInspector"

    /** Shorter than this cannot contain a meaningful conversation. */
    private const val MIN_AUDIBLE_MS = 800L

    /** Even when the duration probe fails, anything smaller than this is not a real recording. */
    private const val MIN_PLAUSIBLE_BYTES = 2048L

    data class Result(
        val durationMs: Long,
        val sizeBytes: Long,
        /** Null when the recording is usable; otherwise a human-readable reason. */
        val problem: String?
    ) {
        val isUsable: Boolean get() = problem == null
    }

    /**
     * The size check runs first, so a missing file, a failed lookup or a zero size returns before
     * the duration probe.
     */
    fun inspect(context: Context, uri: Uri): Result {
        val size = fileSize(context, uri)
        if (size <= 0L) {
            return Result(0L, size, "Recording file is empty")
        }

        // Zero means the duration is unknown: metadata missing, unparsable, or the probe threw.
        val duration = durationMs(context, uri)
        // Only flag "too short" when we actually *know* it is short (duration readable).
        if (duration in 1L until MIN_AUDIBLE_MS) {
            return Result(duration, size, "Recording is too short to contain a conversation")
        }
        // Unknown duration + a near-empty file = bad.
        if (duration <= 0L && size < MIN_PLAUSIBLE_BYTES) {
            return Result(duration, size, "Recording is empty or unreadable")
        }

        return Result(duration, size, null)
    }

    fun inspect(context: Context, file: File): Result = inspect(context, Uri.fromFile(file))

    private fun fileSize(context: Context, uri: Uri): Long {
        return try {
            when (uri.scheme) {
                // A missing file reports length 0, which inspect treats as empty.
                ContentResolver.SCHEME_FILE, null -> File(uri.path ?: "").length()
                else -> {
                    context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                        ?.use { cursor ->
                            val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
                            // A missing SIZE column or an empty cursor yields 0, so the file is
                            // reported as empty.
                            if (idx >= 0 && cursor.moveToFirst()) cursor.getLong(idx) else 0L
                        } ?: 0L
                }
            }
        } catch (e: Exception) {
            0L
        }
    }

    private fun durationMs(context: Context, uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            Log.w(TAG, "Could not read duration for $uri: ${e.message}")
            0L
        } finally {
            // Wrapped so an exception from release cannot escape the finally block and replace the
            // returned duration.
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }
}
