/*
 * Turns one day's call records into a summary with a plain-text version and an HTML version.
 * `build` works out counts, talk time and lead figures from the whole list, then writes the text
 * from those figures. The text lists non-personal callers in detail and personal callers briefly,
 * using `groupByClient` and `renderClient`. The HTML has a per-category table from `categoryLine`
 * and a caller table over all calls, filled by `statusLabel`, `talkSummary`, `suggestedReply` and
 * `nextStepHtml`. The helpers share no state: each call works only on the lists passed in, and
 * `Client` derives its values from its own calls.
 */
package com.example.data.briefing

import com.example.data.model.CallFilterCategory
import com.example.data.model.CallRecordEntity
import com.example.data.model.LeadTemperature
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Renders a "call summary" for a day's calls — totals up top, then one row per
 * caller with a note of what happened on the call.
 *
 * [build] returns an HTML version (in [Briefing.html]) and a plain-text version
 * (in [Briefing.body]) of the summary.
 */
object DailyBriefing {

    /**
     * Holds what `build` returns; `html` is left at its default empty string when there were no
     * calls.
     */
    data class Briefing(
        val title: String,
        val headline: String,
        val body: String,
        val html: String = ""
    ) {
        /**
         * Checks only the plain-text body; `build` always puts the title into the body, so its
         * results are never empty by this test.
         */
        val isEmpty: Boolean get() = body.isBlank()
    }

    /**
     * One caller's calls. `groupByClient` passes them newest first, so every "first" lookup on
     * `calls` finds the most recent match.
     */
    private data class Client(
        val name: String,
        val phone: String,
        val calls: List<CallRecordEntity>
    ) {
        /**
         * All derived values are computed once, when the client is created.
         */
        val totalSeconds = calls.sumOf { it.durationSeconds.toLong() }
        /**
         * Falls back to 0 only for an empty list, and `groupBy` never produces an empty group.
         */
        val lastCallAt = calls.maxOfOrNull { it.timestamp } ?: 0L
        /** Most recent analysed call carries the client's current temperature. */
        val latestAnalysed = calls.filter { it.isAnalyzed }.maxByOrNull { it.timestamp }
        /**
         * Null when no call is analysed, or when the latest analysed call is not a business lead,
         * even if an older call was one.
         */
        val temperature = latestAnalysed?.takeIf { it.isBusinessLead }?.temperature
        /**
         * True as soon as one call is not unclassified; this moves the client last in the sort and
         * blanks its AI columns in the HTML.
         */
        val isUserClassified = calls.any { !it.isUnclassified }
        /**
         * Because calls are newest first, this is the newest non-blank custom tab.
         */
        val tab = calls.firstNotNullOfOrNull { c -> c.customTab?.takeIf { it.isNotBlank() } }
    }

    /**
     * @param calls all call records whose timestamp falls inside the source day.
     * @param dayStartMillis start-of-day timestamp of the source day (used in the title).
     */
    fun build(calls: List<CallRecordEntity>, dayStartMillis: Long): Briefing {
        // The formatter is built inside the call, so no instance is shared. The default locale
        // decides the language of the day and month names.
        val dateLabel = SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(Date(dayStartMillis))
        val title = "Call summary - $dateLabel"

        if (calls.isEmpty()) {
            // The no-calls result has a body but no HTML.
            return Briefing(title, "No calls recorded", "$title\n\nNo calls were recorded on $dateLabel.")
        }

        // Personal calls stay in the totals but are left out of the lead figures and the client
        // details.
        val business = calls.filter { !it.isPersonal }

        val incoming = calls.count { it.callType == "INCOMING" }
        // Outgoing calls split by duration: those longer than zero count here, those of zero count
        // as not connected. Call types other than these three still count in the total.
        val outgoing = calls.count { it.callType == "OUTGOING" && it.durationSeconds > 0 }
        val notConnected = calls.count { it.callType == "OUTGOING" && it.durationSeconds == 0 }
        val missed = calls.count { it.callType == "MISSED" }
        val personal = calls.count { it.isPersonal }

        val totalTalkSeconds = calls.sumOf { it.durationSeconds.toLong() }
        val answeredCalls = calls.count { it.durationSeconds > 0 }
        // Zero-length calls are left out of the divisor. Durations 0, 30 and 90 give 120 / 2 = 60,
        // shown as "1m 0s".
        val avgTalkSeconds = if (answeredCalls > 0) totalTalkSeconds / answeredCalls else 0L
        // Blank normalised numbers are dropped, so calls without a usable number add nothing to
        // the unique count.
        val uniqueNumbers = calls.map { CallRecordEntity.normalizeNumber(it.phoneNumber) }
            .filter { it.isNotBlank() }.distinct().size

        // Counts calls, not callers: two hot calls from one number count as 2.
        val hotLeads = business.filter { it.isBusinessLead && it.temperature == LeadTemperature.HOT }
        val warmLeads = business.count { it.isBusinessLead && it.temperature == LeadTemperature.WARM }
        val coldLeads = business.count { it.isBusinessLead && it.temperature == LeadTemperature.COLD }
        val notYetAnalysed = business.count { !it.isAnalyzed && !it.isPersonal }
        // Counts calls with a follow-up date, not distinct callers; the same holds for meetings.
        val followUps = business.filter { it.nextFollowUpDate.isNotBlank() }
        val meetings = business.filter { it.meetingDate.isNotBlank() }

        // For example "12 calls · 1h 5m talk · 2 hot".
        val headline = "${calls.size} calls · ${formatDuration(totalTalkSeconds)} talk · " +
            "${hotLeads.size} hot"

        // ── Table 1: one row per call category ──────────────────────────────────
        val categoryLines = listOf(
            categoryLine("Incoming", calls, CallFilterCategory.INCOMING, hasTalkTime = true),
            categoryLine("Outgoing", calls, CallFilterCategory.OUTGOING, hasTalkTime = true),
            categoryLine("Missed", calls, CallFilterCategory.MISSED, hasTalkTime = false),
            categoryLine("Not connected", calls, CallFilterCategory.NOT_CONNECTED, hasTalkTime = true),
            categoryLine("Total", calls, CallFilterCategory.ALL, hasTalkTime = true, isTotal = true)
        )

        // Business callers, for the plain-text client details
        val clients = groupByClient(business)

        // ── Plain-text version ──────────────────────────────────────────────────
        val text = buildString {
            // Section order here is the order readers see; the summary block is built from the
            // figures worked out above.
            appendLine(title)
            appendLine()
            appendLine("CALLS")
            appendLine("Total: ${calls.size}")
            appendLine("Incoming: $incoming | Outgoing: $outgoing")
            appendLine("Missed: $missed | Not connected: $notConnected")
            // The personal line appears only when there are personal calls, so a day with none
            // stays shorter.
            if (personal > 0) appendLine("Personal: $personal (not analysed)")
            appendLine()
            appendLine("TIME")
            appendLine("Total talk: ${formatDuration(totalTalkSeconds)}")
            appendLine("Average per answered call: ${formatDuration(avgTalkSeconds)}")
            appendLine("Unique numbers: $uniqueNumbers")
            appendLine()
            appendLine("LEADS")
            appendLine("Hot: ${hotLeads.size} | Warm: $warmLeads | Cold: $coldLeads")
            // Shown only when some business call still waits for analysis.
            if (notYetAnalysed > 0) appendLine("Not analysed yet: $notYetAnalysed")
            appendLine("Meetings agreed: ${meetings.size} | Follow-ups due: ${followUps.size}")

            // Only non-personal callers get full entries; personal ones are listed after them in
            // short form.
            if (clients.isNotEmpty()) {
                appendLine()
                appendLine("CLIENT DETAILS")
                clients.forEachIndexed { index, client ->
                    appendLine()
                    // Each entry ends with its own line break, and the blank line above separates
                    // entries. Positions start at 1.
                    append(renderClient(index + 1, client))
                }
            }

            // Grouped separately, so no number appears in both sections. The HTML table, by
            // contrast, groups all calls together.
            val personalClients = groupByClient(calls.filter { it.isPersonal })
            if (personalClients.isNotEmpty()) {
                appendLine()
                appendLine("PERSONAL (not analysed)")
                personalClients.forEach { client ->
                    appendLine(
                        "- ${client.name} — ${client.phone} · ${client.calls.size} call(s) · " +
                            formatDuration(client.totalSeconds)
                    )
                }
            }
        }.trim()

        // ── Table 2: all callers, hottest first ─────────────────────────────────
        return Briefing(
            title, headline, text,
            html = renderHtml(title, headline, categoryLines, groupByClient(calls))
        )
    }

    /**
     * One row of the HTML category table; the averages use answered calls only, as in `build`.
     */
    private data class CategoryLine(
        val label: String,
        val calls: Int,
        val unique: Int,
        val totalTalk: Long,
        val avgTalk: Long,
        /** False for missed calls, which show no talk time. */
        val hasTalkTime: Boolean,
        val isTotal: Boolean
    )

    /**
     * Applies the same counting rules as `build`, but only to the calls that match `category`.
     */
    private fun categoryLine(
        label: String,
        all: List<CallRecordEntity>,
        category: CallFilterCategory,
        hasTalkTime: Boolean,
        isTotal: Boolean = false
    ): CategoryLine {
        /**
         * Which calls match is decided by `CallFilterCategory.matches`; `all` is not changed.
         */
        val rows = all.filter { category.matches(it) }
        val totalTalk = rows.sumOf { it.durationSeconds.toLong() }
        val answered = rows.count { it.durationSeconds > 0 }
        return CategoryLine(
            label = label,
            calls = rows.size,
            unique = rows.map { CallRecordEntity.normalizeNumber(it.phoneNumber) }
                .filter { it.isNotBlank() }.distinct().size,
            totalTalk = totalTalk,
            avgTalk = if (answered > 0) totalTalk / answered else 0L,
            hasTalkTime = hasTalkTime,
            isTotal = isTotal
        )
    }

    /** HTML-table version of the daily summary, using inline styles. */
    private fun renderHtml(
        title: String,
        headline: String,
        categoryLines: List<CategoryLine>,
        clients: List<Client>
    ): String {
        // Base cell style. `th` is this plus header settings, and both end in ";" so more rules
        // can be joined directly after them.
        val td = "padding:6px 9px;border:1px solid #e0dbd2;vertical-align:top;"
        val th = td + " background:#f3efe9;font-weight:bold;text-align:left;"
        val muted = "color:#5a554d;"

        return buildString {
            append("<div style=\"font-family:Arial,Helvetica,sans-serif;font-size:13px;color:#1f1d1a;\">")
            append("<h2 style=\"margin:0 0 4px;font-size:18px;\">${esc(title)}</h2>")
            append("<p style=\"margin:0 0 16px;$muted\">${esc(headline)}</p>")

            // Per-category summary — total calls, with unique numbers in brackets.
            append("<table style=\"border-collapse:collapse;margin-bottom:20px;\">")
            append("<tr>")
            listOf("Type", "Calls (unique)", "Total time", "Avg time").forEach {
                // No separator is needed before `white-space` because `th` already ends with ";".
                append("<th style=\"${th}white-space:nowrap;\">${esc(it)}</th>")
            }
            append("</tr>")
            categoryLines.forEach { line ->
                val rowBg = if (line.isTotal) "background:#f7f4ef;" else ""
                val weight = if (line.isTotal) "font-weight:bold;" else ""
                append("<tr style=\"$rowBg\">")
                append("<td style=\"$td$weight\">${esc(line.label)}</td>")
                append(
                    "<td style=\"$td${weight}white-space:nowrap;\">${line.calls} " +
                        "<span style=\"$muted\">(${line.unique})</span></td>"
                )
                // A missed-call row shows a dash instead of "0s".
                val total = if (line.hasTalkTime) esc(formatDuration(line.totalTalk)) else "—"
                append("<td style=\"$td${weight}white-space:nowrap;\">$total</td>")
                // The average also falls back to a dash when it is zero. A row whose calls all
                // lasted 0s therefore shows "0s" total but a dash average.
                val avg = if (line.hasTalkTime && line.avgTalk > 0) esc(formatDuration(line.avgTalk)) else "—"
                append("<td style=\"$td${weight}white-space:nowrap;\">$avg</td>")
                append("</tr>")
            }
            append("</table>")

            // Returning early skips the closing `</div>` at the end, so this branch writes it
            // itself.
            if (clients.isEmpty()) {
                append("<p>No calls to report.</p></div>")
                return@buildString
            }

            append(
                "<h3 style=\"margin:0 0 6px;font-size:15px;\">Callers (${clients.size} unique)</h3>"
            )
            append("<table style=\"border-collapse:collapse;width:100%;\">")
            append("<tr>")
            listOf("#", "Caller", "Calls", "Status", "Summary", "Reply to send", "Next step").forEach {
                append("<th style=\"$th\">${esc(it)}</th>")
            }
            append("</tr>")
            clients.forEachIndexed { i, client ->
                val rowBg = if (i % 2 == 1) "background:#faf8f5;" else ""
                // User-classified rows show none of the AI-derived fields
                // (summary, reply, next step).
                val untouched = client.isUserClassified
                // The same dash character used as a literal elsewhere in this object.
                val none = "\u2014"
                append("<tr style=\"$rowBg\">")
                append("<td style=\"$td$muted\">${i + 1}</td>")
                append(
                    "<td style=\"$td\"><b>${esc(client.name)}</b><br>" +
                        "<span style=\"$muted\">${esc(client.phone)}</span></td>"
                )
                append(
                    "<td style=\"$td white-space:nowrap;\">${client.calls.size}<br>" +
                        "<span style=\"$muted\">${esc(formatDuration(client.totalSeconds))}</span></td>"
                )
                // Status text is escaped, like every caller-supplied value in this table.
                append("<td style=\"$td white-space:nowrap;\">${esc(statusLabel(client))}</td>")
                append(
                    "<td style=\"$td\">${if (untouched) none else esc(talkSummary(client).ifBlank { none })}</td>"
                )
                append(
                    "<td style=\"$td\">${if (untouched) none else esc(suggestedReply(client).ifBlank { none })}</td>"
                )
                // Not escaped again: `nextStepHtml` escapes its values itself and returns markup,
                // and a second escape would show its `<b>` tags as text.
                append("<td style=\"$td\">${if (untouched) none else nextStepHtml(client)}</td>")
                append("</tr>")
            }
            append("</table>")
            append("</div>")
        }
    }

    /** The folder they're in when there is one, else "PERSONAL", else the AI prediction, else "New". */
    private fun statusLabel(client: Client): String {
        // Order of precedence: tab (uppercased), then any personal call, then the temperature
        // name, then "New".
        client.tab?.let { return it.uppercase() }
        if (client.calls.any { it.isPersonal }) return "PERSONAL"
        return client.temperature?.name ?: "New"
    }

    /** What the caller asked for on their most recent call that has any of these details. */
    private fun wants(client: Client): String {
        // Calls are newest first, so this picks the most recent call that has at least one filled
        // field.
        val call = client.calls.firstOrNull { c ->
            listOf(c.requirement, c.productService, c.quantity, c.budget, c.location, c.timeline)
                .any { it.isNotBlank() }
        } ?: return ""
        // Only that call's non-blank fields are joined. A requirement and a budget alone give
        // "requirement · budget" with no empty gaps.
        return listOf(call.requirement, call.productService, call.quantity, call.budget, call.location, call.timeline)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    }

    /** What was said, across all their calls — every call that has an AI summary, in order. */
    private fun talkSummary(client: Client): String = client.calls
        .filter { it.summary.isNotBlank() }
        .joinToString(" ") { it.summary.replace("\n", " ").trim() }

    /** The reply suggested on their most recent call that has one. */
    private fun suggestedReply(client: Client): String =
        client.calls
            .firstOrNull { it.whatsappReply.isNotBlank() }
            ?.whatsappReply
            ?.replace("\n", " ")
            ?.trim()
            .orEmpty()

    /** The cell holding everything agreed for the next step: meeting, follow-up, open action items. */
    private fun nextStepHtml(client: Client): String {
        val lines = mutableListOf<String>()
        // Only the newest call that has a meeting date is used; the same rule applies to the
        // follow-up below.
        client.calls.firstOrNull { it.meetingDate.isNotBlank() }?.let {
            lines += "Meeting: <b>${esc(it.meetingDate)}</b>"
        }
        client.calls.firstOrNull { it.nextFollowUpDate.isNotBlank() }?.let {
            lines += "Follow-up: <b>${esc(it.nextFollowUpDate)}</b>"
        }
        // Open action items from all calls, de-duplicated by trimmed, lower-cased task. The first
        // copy, from the newest call, is kept.
        client.calls
            .flatMap { it.actionItems }
            .filter { !it.isCompleted }
            .distinctBy { it.task.trim().lowercase() }
            .forEach { ai ->
                val due = if (ai.dueDate.isNotBlank()) " (${esc(ai.dueDate)})" else ""
                // Task and due date are escaped here, because the result goes into the table
                // unescaped.
                lines += "• ${esc(ai.task)}$due"
            }
        // Returns a dash when there is no meeting, follow-up or open item.
        return if (lines.isEmpty()) "—" else lines.joinToString("<br>")
    }

    /**
     * & must be replaced first; otherwise the & in an already produced &lt; would turn into
     * &amp;lt;.
     */
    private fun esc(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Groups calls by normalised number into clients, sorted by lead temperature, then latest call. */
    private fun groupByClient(calls: List<CallRecordEntity>): List<Client> =
        calls.groupBy { CallRecordEntity.normalizeNumber(it.phoneNumber).ifBlank { it.phoneNumber } }
            .map { (_, group) ->
                val latest = group.maxByOrNull { it.timestamp } ?: group.first()
                // The name comes from the first call in input order that has a contact name, else
                // from the newest call's display name. The phone is the spelling with the most
                // digits.
                Client(
                    name = group.firstOrNull { it.hasContactName() }?.callerName
                        ?: latest.displayName,
                    // Prefer the number written with the most digits.
                    phone = group.maxByOrNull { it.phoneNumber.count(Char::isDigit) }?.phoneNumber
                        ?: latest.phoneNumber,
                    calls = group.sortedByDescending { it.timestamp }
                )
            }
            .sortedWith(
                compareBy<Client> {
                    // Sort rank: HOT 0, WARM 1, COLD 2, no temperature 3, and user-classified 4
                    // whatever its temperature. Ties go newest last call first, so a HOT caller
                    // from 9am comes before a WARM one from 5pm.
                    when {
                        // User-classified callers go last.
                        it.isUserClassified -> 4
                        it.temperature == LeadTemperature.HOT -> 0
                        it.temperature == LeadTemperature.WARM -> 1
                        it.temperature == LeadTemperature.COLD -> 2
                        else -> 3
                    }
                }.thenByDescending { it.lastCallAt }
            )

    /**
     * Plain-text entry for one client; `position` is the 1-based number shown in front.
     */
    private fun renderClient(position: Int, client: Client): String = buildString {
        // Same order as `statusLabel`, but with no PERSONAL step and "not analysed" instead of
        // "New".
        val tag = client.calls.firstNotNullOfOrNull { it.customTab?.takeIf(String::isNotBlank) }
            ?.uppercase()
            ?: client.temperature?.name
            ?: "not analysed"
        appendLine("$position) ${client.name} — ${client.phone} [$tag]")
        appendLine("   ${client.calls.size} call(s) · ${formatDuration(client.totalSeconds)}")

        val wants = wants(client)
        if (wants.isNotBlank()) appendLine("   Wants: $wants")

        val reply = suggestedReply(client)
        if (reply.isNotBlank()) appendLine("   Reply: $reply")

        // One line per call.
        client.calls.forEach { call ->
            val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(call.timestamp))
            // Any call type other than OUTGOING or MISSED is shown as "in".
            val direction = when (call.callType) {
                "OUTGOING" -> "out"
                "MISSED" -> "missed"
                else -> "in"
            }
            // The first match wins: a summary beats a failure note, and a failure note beats a
            // missing recording. A failure with a blank reason reads "unknown".
            val detail = when {
                call.summary.isNotBlank() -> call.summary.replace("\n", " ").trim()
                call.isAnalysisFailed -> "Analysis failed (${call.failureReason.ifBlank { "unknown" }})"
                call.recordingUri.isNullOrBlank() -> "No recording found"
                else -> "Not analysed yet"
            }
            // Uses the record's own `formattedDuration`, not `formatDuration`, so the format of
            // the two can differ.
            appendLine("   $time ($direction, ${call.formattedDuration}): $detail")
        }

        // Same de-duplication as `nextStepHtml`, but not escaped, because this output is plain
        // text.
        val allActions = client.calls.flatMap { it.actionItems }.filter { !it.isCompleted }
            .distinctBy { it.task.trim().lowercase() }
        if (allActions.isNotEmpty()) {
            appendLine("   Next action:")
            allActions.forEach { action ->
                val due = if (action.dueDate.isNotBlank()) " (${action.dueDate})" else ""
                appendLine("     - ${action.task}$due")
            }
        }

        // Newest meeting and follow-up dates only, as in the HTML cell.
        client.calls.firstOrNull { it.meetingDate.isNotBlank() }?.let { appendLine("   Meeting: ${it.meetingDate}") }
        client.calls.firstOrNull { it.nextFollowUpDate.isNotBlank() }
            ?.let { appendLine("   Follow-up: ${it.nextFollowUpDate}") }
    }

    /**
     * Zero and negative values give "0s". 3725 gives "1h 2m" (seconds dropped), 125 gives "2m 5s"
     * and 45 gives "45s".
     */
    private fun formatDuration(seconds: Long): String = when {
        seconds <= 0 -> "0s"
        seconds >= 3600 -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
        seconds >= 60 -> "${seconds / 60}m ${seconds % 60}s"
        else -> "${seconds}s"
    }

    /** Midnight-to-midnight range for "yesterday". */
    fun yesterdayBounds(now: Long = System.currentTimeMillis()): Pair<Long, Long> {
        // Uses the default time zone, and clears every field below the day to reach the midnight
        // that starts `now`'s day.
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfToday = cal.timeInMillis
        // Moving back one calendar day, instead of subtracting a fixed number of milliseconds,
        // still lands on midnight when a day is 23 or 25 hours long.
        cal.add(Calendar.DAY_OF_YEAR, -1)
        val startOfYesterday = cal.timeInMillis
        // Both ends are inclusive: the range ends one millisecond before today's midnight.
        return startOfYesterday to (startOfToday - 1)
    }
}
