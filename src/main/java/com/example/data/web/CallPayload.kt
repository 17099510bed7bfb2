package com.example.data.web

import com.example.data.model.ActionItem
import com.example.data.model.CallRecordEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialises a local CallRecordEntity — with its already-extracted analysis — into the
 * JSON shape the backend accepts.
 *
 * Summary, WhatsApp draft and tab name are truncated client-side to fixed caps.
 */
object CallPayload {

    private const val MAX_SUMMARY = 20_000
    private const val MAX_DRAFT = 5_000
    private const val MAX_TAB = 80
    const val MAX_BATCH = 500

    /**
     * The call's web call id is stamped as the payload "id".
     *
     * [tagByUser]: a call deliberately tagged from the phone. Adds `tag_by_user`, always sends
     * the tab name, and sends the temperature only when it was set manually.
     */
    fun build(call: CallRecordEntity, tagByUser: Boolean = false): JSONObject = JSONObject().apply {
        put("id", call.webCallId())
        put("number", call.phoneNumber)
        if (call.hasContactName()) put("name", call.callerName) // only true saved names
        put("direction", direction(call))
        put("started_at", call.timestamp)
        // A negative duration is sent as 0.
        put("duration", call.durationSeconds.coerceAtLeast(0))
        put("personal", call.isPersonal)
        if (call.customTab.isNotBlank()) {
            put("tab", call.customTab.take(MAX_TAB))
        }
        // put overwrites the same key, so the payload never holds two "tab" entries.
        if (tagByUser) {
            put("tag_by_user", true)
            // Sent with tag_by_user even when the tab is blank.
            put("tab", call.customTab.take(MAX_TAB))
            // Only a manually set temperature rides along; personal calls carry none.
            if (call.isTemperatureManual && !call.isPersonal) {
                put("temperature", call.temperature.name.lowercase())
                put("temperature_manual", true)
            }
        }
        // Personal calls never carry analysis, and an analysed call without a positive timestamp
        // sends none either.
        if (call.isAnalyzed && call.analyzedAt > 0 && !call.isPersonal) {
            put("analysis", analysis(call))
        }
    }

    private fun direction(call: CallRecordEntity): String = when (call.callType) {
        "INCOMING" -> "incoming"
        "MISSED" -> "missed"
        else -> "outgoing"
    }

    private fun analysis(call: CallRecordEntity): JSONObject = JSONObject().apply {
        put("temperature", call.temperature.name.lowercase())
        put("temperature_manual", call.isTemperatureManual)
        put("summary", call.summary.take(MAX_SUMMARY))
        // A blank follow-up date is sent as JSON null, so the key is always present.
        put("follow_up_at", if (call.nextFollowUpDate.isBlank()) JSONObject.NULL else call.nextFollowUpDate)
        put("whatsapp_draft", call.whatsappReply.take(MAX_DRAFT))
        put("fields", fields(call))
        // build only calls this with analyzedAt > 0, so analysed_at is always included.
        if (call.analyzedAt > 0) put("analysed_at", call.analyzedAt)
    }

    private fun fields(call: CallRecordEntity): JSONObject = JSONObject().apply {
        call.requirement.putIfPresent("requirement", this)
        call.productService.putIfPresent("product_service", this)
        call.quantity.putIfPresent("quantity", this)
        call.budget.putIfPresent("budget", this)
        call.location.putIfPresent("location", this)
        call.timeline.putIfPresent("timeline", this)
        call.meetingDate.putIfPresent("meeting_date", this)
        // The extracted client name is only sent for numbers without a saved contact name;
        // otherwise falls back to the nameHeardOnCall column.
        if (call.clientName.isNotBlank() && !call.hasContactName()) {
            // A clientName of "—" passes the blank check but is still dropped by putIfPresent.
            call.clientName.putIfPresent("name_heard_on_call", this)
        } else {
            call.nameHeardOnCall?.putIfPresent("name_heard_on_call", this)
        }
        // Flatten actions to "<task> (<due>)" strings.
        if (call.actionItems.isNotEmpty()) {
            put("action_items", JSONArray().apply {
                // A task "Call back" due "Monday" becomes "Call back (Monday)"; a blank due date
                // leaves just the task.
                call.actionItems.forEach { put(if (it.dueDate.isBlank()) it.task else "${it.task} (${it.dueDate})") }
            })
        }
        if (call.isVoiceSummary) put("voice_summary", true)
    }

    // The empty sentinel AND whitespace-only values are treated as absent, not stored.
    private fun String.putIfPresent(key: String, target: JSONObject) {
        val v = trim()
        // " — " trims to "—" and is dropped; "  x " is stored as "x".
        if (v.isNotBlank() && v != "—") target.put(key, v)
    }
}
