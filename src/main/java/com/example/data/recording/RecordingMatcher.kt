/*
 * Links a call record to an audio recording by searching a user-chosen Storage Access Framework
 * folder first, then the device's MediaStore audio collection. Both searches apply the same hard
 * filters (time window, conflicting phone number in the filename, already-linked URI, conflicting
 * duration) and then score each survivor with scoreCandidate. pickBetter keeps the highest score,
 * and on a tie the file whose timestamp is nearest the call's end. A qualifying folder match
 * returns at once and MediaStore is never queried. listSafFiles can be run once and its list
 * passed in as cachedSafFiles, so many calls can be matched without rescanning the folder.
 */
package com.example.data.recording

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.example.data.model.CallRecordEntity
import kotlin.math.abs
import kotlin.math.max

object RecordingMatcher {

    private const val TAG = "RecordingMatcher"

    // Time window around call timestamp (milliseconds)
    private const val WINDOW_BEFORE_MS = 30_000L          // Up to 30s before the call starts
    private const val WINDOW_AFTER_MS = 180_000L          // Up to 3 minutes after call ends

    /**
     * Depth 0 is the tree root, so up to five folder levels are read.
     */
    private const val MAX_SAF_DEPTH = 4

    /**
     * Fallback for isAudioFile when the provider's MIME type does not start with "audio/".
     */
    private val AUDIO_EXTENSIONS = setOf(
        "mp3", "m4a", "amr", "awb", "3gp", "3gpp", "wav", "aac", "ogg", "opus", "mp4", "qcp"
    )
    /**
     * Matches a run of 10 to 13 digits with no digit on either side. A run of 14 or more digits
     * yields no token at all, because the lookarounds forbid a partial match inside it.
     */
    private val PHONE_TOKEN_REGEX = Regex("(?<!\\d)\\d{10,13}(?!\\d)")

    /** Whether the app still holds a persisted read grant for the SAF folder. */
    fun hasFolderAccess(context: Context, folderUri: String): Boolean {
        return try {
            val uri = Uri.parse(folderUri)
            // Only a persisted permission whose URI equals the parsed folder URI and allows
            // reading counts. Any parse or resolver exception reads as no access.
            context.contentResolver.persistedUriPermissions.any { perm ->
                perm.uri == uri && perm.isReadPermission
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Whether a stored recording URI (content:// or file://) is still openable. */
    fun canOpen(context: Context, uriString: String?): Boolean {
        if (uriString.isNullOrBlank()) return false
        return try {
            val uri = Uri.parse(uriString)
            // A URI with no scheme is treated as a plain filesystem path, falling back to the raw
            // string when the parsed path is null.
            if (uri.scheme == "file" || uri.scheme == null) {
                java.io.File(uri.path ?: uriString).canRead()
            } else {
                // Opening and at once closing a descriptor proves readability. A null descriptor
                // or a thrown exception both give false.
                context.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Flat list of every audio file under a SAF tree (subfolders up to [MAX_SAF_DEPTH] deep). */
    fun listSafFiles(context: Context, treeUri: Uri): List<SafFileItem> {
        val rootDocId = try {
            android.provider.DocumentsContract.getTreeDocumentId(treeUri)
        } catch (e: Exception) {
            Log.e(TAG, "Not a valid tree uri: ${e.message}", e)
            // A URI that is not a document tree yields an empty list rather than an exception.
            return emptyList()
        }
        val files = mutableListOf<SafFileItem>()
        collectSafFiles(context, treeUri, rootDocId, depth = 0, visitedDirs = mutableSetOf(), result = files)
        return files
    }

    private fun collectSafFiles(
        context: Context,
        treeUri: Uri,
        parentDocId: String,
        depth: Int,
        visitedDirs: MutableSet<String>,
        result: MutableList<SafFileItem>
    ) {
        // Stops past the depth limit, on a document id already seen (which guards against cycles),
        // or once more than 2000 files are collected. The cap is only checked on entering a
        // folder, so one folder can push the total past it.
        if (depth > MAX_SAF_DEPTH || !visitedDirs.add(parentDocId) || result.size > 2000) return
        // Subfolders are gathered here and walked only after the cursor is closed, so a single
        // cursor is open at a time. Each folder's own files are therefore listed before those of
        // its subfolders.
        val subDirIds = mutableListOf<String>()
        try {
            val childrenUri = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
            val projection = arrayOf(
                android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                android.provider.DocumentsContract.Document.COLUMN_SIZE,
                android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE
            )
            context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                val idIdx = cursor.getColumnIndex(android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val nameIdx = cursor.getColumnIndex(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(android.provider.DocumentsContract.Document.COLUMN_SIZE)
                val modIdx = cursor.getColumnIndex(android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                val mimeIdx = cursor.getColumnIndex(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE)
                while (cursor.moveToNext()) {
                    // Rows without a document id are skipped, since no document URI can be built
                    // for them.
                    val docId = if (idIdx < 0) "" else cursor.getString(idIdx) ?: ""
                    if (docId.isBlank()) continue
                    val name = if (nameIdx < 0) "" else cursor.getString(nameIdx) ?: ""
                    val mime = if (mimeIdx < 0) "" else cursor.getString(mimeIdx) ?: ""
                    if (mime == android.provider.DocumentsContract.Document.MIME_TYPE_DIR) {
                        subDirIds.add(docId)
                        continue
                    }
                    // Entries that are neither directories nor audio by MIME type or extension are
                    // dropped.
                    if (!isAudioFile(name, mime)) continue
                    val size = if (sizeIdx < 0) 0L else cursor.getLong(sizeIdx)
                    val modified = if (modIdx < 0) 0L else cursor.getLong(modIdx)
                    val docUri = android.provider.DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    result.add(SafFileItem(docUri, name, size, modified))
                }
            }
        } catch (e: Exception) {
            // A failed query is logged. Any subfolders collected before the failure are still
            // walked.
            Log.e(TAG, "Error reading SAF children: ${e.message}", e)
        }
        for (subDir in subDirIds) {
            collectSafFiles(context, treeUri, subDir, depth + 1, visitedDirs, result)
        }
    }

    /**
     * Finds a recording file matching the call.
     *
     * A candidate is only considered when:
     *  1. its timestamp sits in a window around the call, and
     *  2. its filename doesn't name a *different* phone number, and
     *  3. it isn't already linked, and
     *  4. its duration (when both durations are known) doesn't point at another call.
     *
     * Candidates are then scored on the phone number or caller name in the filename, a
     * call-recording path hint, coming from the user's folder and a matching duration;
     * only score >= [MIN_SCORE_TO_LINK] counts. The custom SAF folder is searched first,
     * then MediaStore.
     *
     * @param cachedSafFiles Pre-scanned list of audio files in the custom folder; when null the
     *   folder is scanned.
     */
    fun findRecordingForCall(
        context: Context,
        phoneNumber: String,
        callerName: String,
        callTimestamp: Long,
        durationSeconds: Int,
        customFolderUri: String? = null,
        alreadyLinkedUris: Set<String> = emptySet(),
        cachedSafFiles: List<SafFileItem>? = null
    ): RecordingMatch? {
        val phoneDigits = phoneNumber.filter { it.isDigit() }
        // Keeps the trailing ten digits so a country prefix is ignored: "+1 (555) 123-4567"
        // becomes "5551234567". A number with fewer than ten digits is kept whole.
        val last10 = if (phoneDigits.length >= 10) phoneDigits.takeLast(10) else phoneDigits

        val windowStart = callTimestamp - WINDOW_BEFORE_MS
        // The window runs from 30 s before the start to 180 s after the end. For a 60 s call at T
        // that is T−30000 to T+240000 ms. Multiplying by 1000L keeps the arithmetic in Long.
        val windowEnd = callTimestamp + (durationSeconds * 1000L) + WINDOW_AFTER_MS
        // Candidates are ranked by distance from the end of the call, since a recorder usually
        // finishes writing its file then.
        val callEndMs = callTimestamp + (durationSeconds * 1000L)

        // 1. SAF folder scan (user-chosen folder; full subfolder tree, depth <= 4).
        val safFiles = cachedSafFiles
            ?: if (customFolderUri.isNullOrBlank()) emptyList() else {
                try {
                    listSafFiles(context, Uri.parse(customFolderUri))
                } catch (_: Exception) {
                    emptyList()
                }
            }
        if (safFiles.isNotEmpty()) {
            var bestSaf: Candidate? = null
            for (file in safFiles) {
                val fileModified = file.lastModifiedMs
                // Uses the provider's last-modified time, and the range check includes both ends.
                if (fileModified !in windowStart..windowEnd) continue
                if (namesADifferentNumber(file.name, last10)) continue
                if (file.uri.toString() in alreadyLinkedUris) continue
                // Reading metadata opens the file, so it is done only after the cheaper checks
                // have passed.
                val fileDurationSec = readDurationSeconds(context, file.uri)
                val verdict = checkDuration(fileDurationSec, durationSeconds)
                if (verdict == DurationVerdict.MISMATCH) continue
                // A folder file has no separate relative path, so its name doubles as the path
                // hint. The user-folder bonus of 40 alone reaches MIN_SCORE_TO_LINK, so every
                // folder file that survives the filters qualifies.
                val score = scoreCandidate(file.name, file.name, last10, callerName, verdict, true)
                if (score >= MIN_SCORE_TO_LINK) {
                    bestSaf = pickBetter(bestSaf, Candidate(
                        RecordingMatch(file.uri, file.name, file.sizeBytes),
                        score,
                        abs(fileModified - callEndMs)
                    ))
                }
            }
            // A folder match wins outright and MediaStore is not searched.
            if (bestSaf != null) return bestSaf.match
        }

        // 2. MediaStore scan (recordings saved by external recorder apps).
        var best: Candidate? = null
        try {
            val resolver = context.contentResolver
            val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
            val projection = mutableListOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DURATION
            ).apply {
                // RELATIVE_PATH exists only from Android Q. Older releases request DATA instead,
                // and the path hint below then falls back to the file name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    add(MediaStore.Audio.Media.RELATIVE_PATH)
                } else {
                    @Suppress("DEPRECATION")
                    add(MediaStore.Audio.Media.DATA)
                }
            }.toTypedArray()

            // MediaStore dates are in seconds, so the millisecond window is truncated by integer
            // division.
            val startSec = windowStart / 1000
            val endSec = windowEnd / 1000
            // The query admits rows whose modified or added time falls in the window. The loop
            // below then re-checks a single timestamp.
            val selection = "(${MediaStore.Audio.Media.DATE_MODIFIED} BETWEEN ? AND ?) " +
                "OR (${MediaStore.Audio.Media.DATE_ADDED} BETWEEN ? AND ?)"
            val selArgs = arrayOf(
                startSec.toString(), endSec.toString(),
                startSec.toString(), endSec.toString()
            )
            // Newest rows come first. Because pickBetter keeps the current candidate on a full
            // tie, the newer file wins.
            val sortOrder = "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"

            resolver.query(collection, projection, selection, selArgs, sortOrder)?.use { cursor ->
                val idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                val nameCol = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                val sizeCol = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
                val modifiedCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
                val addedCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                val durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                val relPathCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH)
                } else -1

                while (cursor.moveToNext()) {
                    if (idCol < 0) continue
                    val id = cursor.getLong(idCol)
                    val name = if (nameCol < 0) "" else cursor.getString(nameCol) ?: ""
                    val size = if (sizeCol < 0) 0L else cursor.getLong(sizeCol)
                    val modifiedSec = if (modifiedCol < 0) 0L else cursor.getLong(modifiedCol)
                    val addedSec = if (addedCol < 0) 0L else cursor.getLong(addedCol)
                    // Prefers the modified time and uses the added time only when the modified
                    // time is missing or zero. A row the query matched only by DATE_ADDED is
                    // dropped if its modified time lies outside the window.
                    val timestampMs = when {
                        modifiedSec > 0 -> modifiedSec * 1000
                        addedSec > 0 -> addedSec * 1000
                        else -> 0L
                    }
                    if (timestampMs !in windowStart..windowEnd) continue
                    if (namesADifferentNumber(name, last10)) continue

                    val uri = ContentUris.withAppendedId(collection, id)
                    if (uri.toString() in alreadyLinkedUris) continue

                    // DURATION is in milliseconds. A missing column gives 0, which checkDuration
                    // reports as UNKNOWN.
                    val durationSec = if (durationCol < 0) 0L else cursor.getLong(durationCol) / 1000
                    val verdict = checkDuration(durationSec, durationSeconds)
                    if (verdict == DurationVerdict.MISMATCH) continue

                    val pathHint = if (relPathCol >= 0) cursor.getString(relPathCol) ?: "" else name
                    // From MediaStore, a file with only a matching duration scores 30 and is
                    // rejected. It also needs the number, the caller name or a path hint to reach
                    // 40.
                    val score = scoreCandidate(name, pathHint, last10, callerName, verdict, false)
                    if (score >= MIN_SCORE_TO_LINK) {
                        best = pickBetter(best, Candidate(
                            RecordingMatch(uri, name, size),
                            score,
                            abs(timestampMs - callEndMs)
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error querying MediaStore for recordings: ${e.message}", e)
            // Any query failure discards candidates already found and returns no match.
            return null
        }
        return best?.match
    }

    /**
     * Score weights. The number alone (100) or the caller name alone (80) clears the threshold,
     * and so does a path hint alone (40).
     */
    private const val SCORE_PATH_HINT = 40
    private const val SCORE_USER_FOLDER = 40
    private const val SCORE_DURATION_MATCH = 30
    private const val SCORE_CONTACT_IN_NAME = 80
    private const val SCORE_NUMBER_IN_NAME = 100
    // Minimum score for a candidate to be linked to the call.
    private const val MIN_SCORE_TO_LINK = 40

    /**
     * timeDeltaMs is the absolute distance between the file timestamp and the call end, used only
     * to break score ties.
     */
    private data class Candidate(val match: RecordingMatch, val score: Int, val timeDeltaMs: Long)

    /**
     * UNKNOWN means either duration is missing, and it neither rejects nor rewards a candidate.
     */
    private enum class DurationVerdict { MATCH, UNKNOWN, MISMATCH }

    /** True when the filename contains a DIFFERENT phone number than the call's (both >= 10
     *  digits) — a definitive rejection. */
    private fun namesADifferentNumber(displayName: String, last10: String): Boolean {
        // With fewer than ten call digits no comparison is made, so nothing is rejected on this
        // ground.
        if (last10.length < 10) return false  // can't compare safely
        val tokens = PHONE_TOKEN_REGEX.findAll(displayName)
            .map { it.value.takeLast(10) }
            .toList()
        if (tokens.isEmpty()) return false
        // Rejects only when the name has phone-like tokens and none of them matches. A name
        // holding "15559876543" for a call to "5551234567" yields the token "5559876543" and is
        // rejected. A name with no token passes.
        return tokens.none { it == last10 }
    }

    private fun scoreCandidate(
        displayName: String,
        pathOrRel: String,
        last10: String,
        callerName: String,
        durationVerdict: DurationVerdict,
        fromUserFolder: Boolean
    ): Int {
        var score = 0
        // Joins every digit in the name, so separated groups like "555-123-4567" still contain the
        // number here. namesADifferentNumber, by contrast, sees only unbroken runs.
        val nameDigits = displayName.filter { it.isDigit() }
        // Numbers shorter than five digits are never matched, so very short codes cannot match by
        // accident.
        val numberInName = last10.length >= 5 && nameDigits.contains(last10)
        // Caller names shorter than three characters and the UNKNOWN_CALLER placeholder are
        // ignored.
        val nameInName = callerName.length >= 3 && callerName != CallRecordEntity.UNKNOWN_CALLER &&
            displayName.contains(callerName, ignoreCase = true)

        // A number match and a name match do not add up: the name counts only when the number is
        // absent.
        if (numberInName) {
            score += SCORE_NUMBER_IN_NAME  // strong single signal — number alone clears the bar
        } else if (nameInName) {
            score += SCORE_CONTACT_IN_NAME
        }
        if (looksLikeCallPath(pathOrRel, displayName)) score += SCORE_PATH_HINT
        if (fromUserFolder) score += SCORE_USER_FOLDER
        if (durationVerdict == DurationVerdict.MATCH) score += SCORE_DURATION_MATCH
        return score
    }

    /**
     * Path hint: true when a path SEGMENT (split on / \ :) starts with "call",
     * "phonerecord" or "phone_record", or when the path or display name contains one of
     * [RECORDING_PATH_HINTS].
     */
    private fun looksLikeCallPath(pathOrRel: String, displayName: String): Boolean {
        // "Music/Call recordings" splits into "music" and "call recordings", and the second starts
        // with "call", so it is a hit. The prefix test also accepts any segment starting with
        // "call", such as "caller".
        val segments = pathOrRel.split('/', '\\', ':').map { it.trim().lowercase() }
        val callSegment = segments.any { seg ->
            seg.startsWith("call") || seg.startsWith("phonerecord") || seg.startsWith("phone_record")
        }
        if (callSegment) return true
        // Otherwise fall back to known recorder hints in the path or the filename.
        return RECORDING_PATH_HINTS.any {
            pathOrRel.contains(it, ignoreCase = true) || displayName.contains(it, ignoreCase = true)
        }
    }

    /**
     * Matched as case-insensitive substrings of either the path hint or the display name.
     */
    private val RECORDING_PATH_HINTS = listOf(
        "call_rec", "callrec", "call recording", "call_recording", "callrecording",
        "recordings/call", "record/call", "phonerecord", "phone_record", "voicerecorder",
        "voice_recorder", "sound_recorder", "cubecallrecorder", "automatic call recorder"
    )

    // Duration tolerance: ±20s, or ±30% of call duration, whichever is larger.
    private fun checkDuration(fileDurationSec: Long, callDurationSeconds: Int): DurationVerdict {
        // A non-positive value on either side gives UNKNOWN rather than a rejection.
        if (fileDurationSec <= 0 || callDurationSeconds <= 0) return DurationVerdict.UNKNOWN
        // For a 100 s call the tolerance is max(20, 30) = 30, so a 125 s file matches and a 140 s
        // file mismatches. For a 50 s call, 30% is 15, so the 20 s floor applies.
        val tolerance = max(20L, (callDurationSeconds * 0.3).toLong())
        return if (abs(fileDurationSec - callDurationSeconds) <= tolerance) {
            DurationVerdict.MATCH
        } else {
            DurationVerdict.MISMATCH
        }
    }

    private fun readDurationSeconds(context: Context, uri: Uri): Long {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val durationMs = retriever
                .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Whole seconds, truncated. A missing or non-numeric duration becomes 0, which reads
            // as UNKNOWN.
            durationMs / 1000
        } catch (e: Exception) {
            Log.w(TAG, "Could not read duration for $uri: ${e.message}")
            // An unreadable file is not rejected: it just loses the duration bonus.
            0L
        } finally {
            // Release runs on success and on failure, and any error from it is swallowed so it
            // cannot replace the returned value.
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    private fun isAudioFile(displayName: String, mimeType: String): Boolean {
        if (mimeType.startsWith("audio/", ignoreCase = true)) return true
        // The extension is lowercased, so "REC.MP3" counts. A name with no dot yields an empty
        // extension and is not treated as audio.
        val ext = displayName.substringAfterLast('.', "").lowercase()
        return ext.isNotEmpty() && ext in AUDIO_EXTENSIONS
    }

    /**
     * A higher score always wins. On an equal score the smaller time delta wins, and on a full tie
     * the candidate already held is kept.
     */
    private fun pickBetter(current: Candidate?, challenger: Candidate): Candidate {
        return when {
            current == null -> challenger
            challenger.score > current.score -> challenger
            challenger.score == current.score && challenger.timeDeltaMs < current.timeDeltaMs -> challenger
            else -> current
        }
    }
}
