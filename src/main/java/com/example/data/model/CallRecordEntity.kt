package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "calls")
data class CallRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val callerName: String,
    val callerCompany: String = "",
    val phoneNumber: String,
    val callType: String = "INCOMING",
    val timestamp: Long = System.currentTimeMillis(),
    val durationSeconds: Int = 0,
    val recordingUri: String? = null,
    val isVoiceSummary: Boolean = false,
    val summary: String = "",
    val clientName: String = "",
    val requirement: String = "",
    val productService: String = "",
    val quantity: String = "",
    val budget: String = "",
    val location: String = "",
    val timeline: String = "",
    val leadTemperature: String = "WARM",
    val isTemperatureManual: Boolean = false,
    val meetingDate: String = "",
    val nextFollowUpDate: String = "",
    val actionItemsJson: String = "[]",
    val whatsappReply: String = "",
    val isAnalyzed: Boolean = false,
    val isAnalysisFailed: Boolean = false,
    val failureReason: String = "",
    val analyzedAt: Long = 0L,
    val isPersonal: Boolean = false,
    val customTab: String = "", // Custom classification tab
    /** Web dashboard sync state: PENDING, SYNCED or REJECTED. */
    val webSyncState: String = "PENDING",
    val webSyncedAt: Long = 0L,
    val webRejectReason: String = "",
    val isRecordingUploaded: Boolean = false
) {
    val actionItems: List<ActionItem> get() = ActionItem.parseList(actionItemsJson)
    val temperature: LeadTemperature get() = LeadTemperature.fromString(leadTemperature)

    /**
     * A stored name equal to the placeholder counts as no contact name, so the display name falls
     * through to the heard name or the number.
     */
    fun hasContactName(): Boolean =
        callerName.isNotBlank() && callerName != UNKNOWN_CALLER

    val isBusinessLead: Boolean get() = isAnalyzed && isUnclassified

    /** Neither personal nor placed in a custom tab. */
    val isUnclassified: Boolean get() = !isPersonal && customTab.isBlank()

    /** Classification tab label. */
    fun classification(): String = when {
        // A custom tab wins over the Personal flag.
        customTab.isNotBlank() -> customTab
        isPersonal -> "Personal"
        // The name is lowercased and its first letter capitalized, so HOT shows as Hot.
        isBusinessLead -> temperature.name.lowercase().replaceFirstChar { it.uppercase() }
        else -> ""
    }

    /** Best display name: real contact first, then the name heard in the call. */
    val displayName: String get() = when {
        hasContactName() -> callerName
        clientName.isNotBlank() -> clientName
        phoneNumber.isNotBlank() -> phoneNumber
        else -> UNKNOWN_CALLER
    }

    /** The name heard in the recording, only when it differs from the stored name. */
    val nameHeardOnCall: String? get() {
        val heard = clientName.trim()
        if (heard.isBlank() || !hasContactName()) return null
        val stored = callerName.trim()
        if (heard.equals(stored, ignoreCase = true)) return null
        // A partial match either way, such as "Rahul" against "Rahul Sharma", counts as the same
        // person, so only a clearly different name is returned.
        if (stored.contains(heard, ignoreCase = true) ||
            heard.contains(stored, ignoreCase = true)
        ) return null
        return heard
    }

    /** Per-call id built from the digit-normalized phone number (last 10) and the timestamp. */
    fun webCallId(): String = webCallId(phoneNumber, timestamp)

    /**
     * Any state other than SYNCED or REJECTED, including an unexpected value, is still sent;
     * REJECTED is never retried.
     */
    fun needsWebSync(): Boolean =
        webSyncState != "SYNCED" && webSyncState != "REJECTED"

    /** A non-personal call with a recording that has not been uploaded yet. */
    fun mayUploadRecording(): Boolean =
        !isPersonal && !isRecordingUploaded && !recordingUri.isNullOrBlank()

    /** Formats duration as [2h 45m 20s] or [45m 12s] or [15s] */
    val formattedDuration: String get() = formatDuration(durationSeconds.toLong())

    companion object {
        const val UNKNOWN_CALLER = "Unknown Caller"

        /** Last 10 digits only. */
        fun normalizeNumber(raw: String): String =
            raw.filter { it.isDigit() }.takeLast(10)

        fun webCallId(phoneNumber: String, timestamp: Long): String {
            // Keeps the last ten digits, so "+91 98765-43210" gives "9876543210_<timestamp>";
            // shorter numbers are kept whole, and a number with no digits gives
            // "unknown_<timestamp>".
            val norm = normalizeNumber(phoneNumber).ifBlank { "unknown" }
            return "${norm}_$timestamp"
        }
    }
}

/** Formats seconds as [2h 45m 20s] or [45m 12s] or [15s]: call durations and talk times. */
fun formatDuration(durationSeconds: Long): String {
    // Negative durations also show as "0s".
    if (durationSeconds <= 0) return "0s"
    val hours = durationSeconds / 3600
    val minutes = (durationSeconds % 3600) / 60
    val seconds = durationSeconds % 60

    return when {
        // Minutes are always shown once hours are present: 3605 gives "1h 0m 5s".
        hours > 0 -> "${hours}h ${minutes}m ${seconds}s"
        minutes > 0 -> "${minutes}m ${seconds}s"
        else -> "${seconds}s"
    }
}
