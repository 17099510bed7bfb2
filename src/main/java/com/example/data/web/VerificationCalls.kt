package com.example.data.web

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.CallRecordEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Client-side record of verification calls.
 *
 * Holds the call ids the server reported as verification calls, and also remembers our own
 * verification dials (number + time) so that any non-incoming call-log entry to that number
 * within the window around the dial counts as a verification call.
 */
object VerificationCalls {

    private const val FILE = "callassist_verification_calls"
    private const val KEY_IDS = "ids"
    private const val KEY_ATTEMPTS = "attempts" // "<last10>@<timestampMillis>"

    /** How long after dialling a call-log entry is still attributed to the verification: 10 minutes. */
    private const val WINDOW_MS = 10L * 60L * 1000L

    @Volatile private var loaded = false
    @Volatile private var ids: Set<String> = emptySet()

    /** (last-10-digits, dial-time) marks. */
    @Volatile private var attempts: List<Pair<String, Long>> = emptyList()

    /** Bumped whenever a dial is recorded or [addServerIds] grows the set. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun load(context: Context) {
        // Only the first call reads prefs; later calls keep the in-memory state.
        if (loaded) return
        val p = prefs(context)
        ids = (p.getStringSet(KEY_IDS, emptySet()) ?: emptySet()).toSet()
        // "0123456789@1000" loads as ("0123456789", 1000).
        attempts = (p.getStringSet(KEY_ATTEMPTS, emptySet()) ?: emptySet()).mapNotNull { entry ->
            val at = entry.split('@')
            // Malformed entries are skipped.
            if (at.size != 2) null else (at[1].toLongOrNull()?.let { Pair(at[0], it) })
        }
        loaded = true
    }

    /** Remember that we just dialled a verification call to [number] at [at] (epoch ms). */
    fun recordAttempt(context: Context, number: String, at: Long = System.currentTimeMillis()) {
        load(context)
        // Fewer than 10 digits records nothing, so no attempt has a blank number and a short
        // call-log number never matches.
        val last10 = last10(number).ifBlank { return }
        attempts = attempts + (last10 to at)
        prefs(context).edit()
            .putStringSet(KEY_ATTEMPTS, attempts.map { "${it.first}@${it.second}" }.toSet()).apply()
        _version.value++
    }

    /**
     * Fold in the server's verification call ids. Ids only ever grow.
     */
    fun addServerIds(context: Context, callIds: Collection<String>) {
        if (callIds.isEmpty()) return
        load(context)
        val merged = ids + callIds
        // An unchanged size means every id was already known, so there is no write and no version
        // bump.
        if (merged.size == ids.size) return // nothing new in the batch
        ids = merged
        prefs(context).edit().putStringSet(KEY_IDS, ids).apply()
        _version.value++
    }

    fun isVerificationCall(call: CallRecordEntity): Boolean {
        // Server ids are checked first, so a listed incoming call still counts.
        if (call.webCallId() in ids) return true
        // Incoming calls are never matched against our own verification dials.
        if (call.callType == "INCOMING") return false
        val dialledTo = last10(call.phoneNumber)
        // A dial at T matches timestamps from T − 120000 to T + 600000 ms, inclusive.
        return attempts.any { (num, at) ->
            // 2-minute tolerance before the dial stamp, WINDOW_MS after it.
            num == dialledTo && call.timestamp in (at - 2 * 60 * 1000L)..(at + WINDOW_MS)
        }
    }

    private fun last10(number: String): String {
        val d = number.filter { it.isDigit() }
        // "+1 555 010 2030" keeps its last ten digits, "5550102030"; shorter numbers give "".
        return if (d.length >= 10) d.takeLast(10) else ""
    }
}
