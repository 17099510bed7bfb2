package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.data.ai.GeminiAnalysisException
import com.example.data.ai.GeminiCallAnalyzer
import com.example.data.contacts.ContactNameResolver
import com.example.data.db.CallDao
import com.example.data.model.CallBreakdown
import com.example.data.model.CallFilterCategory
import com.example.data.model.CallMeasure
import com.example.data.model.CallRecordEntity
import com.example.data.model.DashboardStats
import com.example.data.model.LeadTemperature
import com.example.data.model.SyncScope
import com.example.data.recording.RecordingMatcher
import com.example.data.recording.SafFileItem
import com.example.data.web.WebSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * webSync is optional; without it, pushToWeb returns an empty outcome.
 */
class CallRepository(
    internal val callDao: CallDao,
    private val webSync: WebSync? = null
) {
    private val TAG = "CallRepository"

    /**
     * Run one web-sync pass and return its outcome. Without a [WebSync] an
     * empty outcome is returned.
     */
    suspend fun pushToWeb(context: Context): WebSync.Outcome = webSync?.runOnce(context) ?: WebSync.Outcome()

    /** Reset the web-sync state of the stored rows so they are pushed again. */
    suspend fun resetWebSyncState() = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        callDao.resetWebSyncState()
    }

    /** All calls in an epoch-ms window (reactive). */
    fun getCallsBetween(startTime: Long, endTime: Long): Flow<List<CallRecordEntity>> =
        callDao.getCallsBetween(startTime, endTime)

    val pendingWebSyncCount: Flow<Int> = callDao.countPendingWebSync()

    val allCalls: Flow<List<CallRecordEntity>> = callDao.getAllCalls()

    /** All distinct custom-tab names mapped to their call counts. */
    val tabCallCounts: Flow<Map<String, Int>> =
        TabCountFlow(callDao.tabCallCounts())

    val followUpCalls: Flow<List<CallRecordEntity>> = callDao.getFollowUpCalls()

    suspend fun clearCustomTab(tab: String) = callDao.clearCustomTab(tab)

    suspend fun getCallById(id: Long): CallRecordEntity? = callDao.getCallById(id)

    /** One-shot snapshot — not a live feed. */
    suspend fun getCallsBetweenOnce(startTime: Long, endTime: Long): List<CallRecordEntity> =
        callDao.getCallsBetweenOnce(startTime, endTime)

    suspend fun insertCall(call: CallRecordEntity) = callDao.insertCall(call)

    suspend fun updateCall(call: CallRecordEntity) = callDao.updateCall(call)

    suspend fun deleteCall(id: Long) = callDao.deleteCallById(id)

    /**
     * Flag/unflag ONE call only. Does NOT propagate across duplicate-imported
     * copies of the same number; [setPersonalForNumber] does that.
     */
    suspend fun setPersonalForCall(id: Long, isPersonal: Boolean) =
        callDao.setPersonalForCall(id, isPersonal)

    /** Normalize both sides so differently formatted copies of one number stay linked. */
    private suspend fun forEachNumberMatching(phoneNumber: String, action: suspend (String) -> Unit) {
        // A number that normalizes to blank matches nothing. The setters then do nothing and
        // countCallsForNumber returns 0. Each call normalizes every distinct stored number, so the
        // cost grows with the number of distinct callers.
        val target = CallRecordEntity.normalizeNumber(phoneNumber)
        if (target.isBlank()) return
        callDao.getAllDistinctNumbers()
            .filter { CallRecordEntity.normalizeNumber(it) == target }
            .forEach { action(it) }
    }

    suspend fun setPersonalForNumber(phoneNumber: String, isPersonal: Boolean) =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            forEachNumberMatching(phoneNumber) { callDao.setPersonalForNumber(it, isPersonal) }
        }

    /**
     * Hot/Warm/Cold is a relationship attribute of the *caller* — propagate the
     * user's pick across every call from this caller.
     */
    suspend fun setLeadTemperature(callId: Long, temperature: LeadTemperature) =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // An unknown id is a no-op. The enum name is what gets stored.
            val call = callDao.getCallById(callId) ?: return@withContext
            forEachNumberMatching(call.phoneNumber) {
                callDao.setLeadTemperatureForNumber(it, temperature.name)
            }
        }

    /**
     * Dropping a call into a custom tab applies to the *caller*: every call
     * from the same caller number follows.
     */
    suspend fun setCustomTab(callId: Long, tab: String) =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val call = callDao.getCallById(callId) ?: return@withContext
            forEachNumberMatching(call.phoneNumber) {
                callDao.setCustomTabForNumber(it, tab)
            }
        }

    /** Total call rows a number spans (across duplicate imports). */
    suspend fun countCallsForNumber(phoneNumber: String): Int =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            var total = 0
            // Counts from every stored spelling that normalizes to the same number are added
            // together.
            forEachNumberMatching(phoneNumber) { total += callDao.countCallsForNumber(it) }
            total
        }

    /**
     * At most 5 rows are returned unless the caller passes another limit.
     */
    suspend fun getUnanalyzedCalls(limit: Int = 5): List<CallRecordEntity> = callDao.getUnanalyzedEligibleCalls(limit)

    /**
     * Every item with a matching id flips. An unknown id leaves the list unchanged, but the row is
     * still rewritten with webSyncState "PENDING". Returns null only when the call id is unknown.
     */
    suspend fun toggleActionItemStatus(callId: Long, itemId: String): CallRecordEntity? = withContext(Dispatchers.Default) {
        val call = callDao.getCallById(callId) ?: return@withContext null
        val updatedItems = call.actionItems.map { item ->
            if (item.id == itemId) {
                item.copy(isCompleted = !item.isCompleted)
            } else {
                item
            }
        }
        val updatedCall = call.copy(
            actionItemsJson = com.example.data.model.ActionItem.serializeList(updatedItems),
            webSyncState = "PENDING"
        )
        callDao.updateCall(updatedCall)
        return@withContext updatedCall
    }

    suspend fun updateWhatsappReply(callId: Long, replyText: String) = withContext(Dispatchers.Default) {
        val call = callDao.getCallById(callId) ?: return@withContext
        val updatedCall = call.copy(whatsappReply = replyText, webSyncState = "PENDING")
        callDao.updateCall(updatedCall)
    }

    suspend fun attachVoiceSummaryRecording(callId: Long, filePath: String) = withContext(Dispatchers.IO) {
        val call = callDao.getCallById(callId) ?: return@withContext
        val updatedCall = call.copy(
            isVoiceSummary = true,
            recordingUri = "file://$filePath",
            isAnalysisFailed = false,
            failureReason = "",
            webSyncState = "PENDING"
        )
        callDao.updateCall(updatedCall)
    }

    /**
     * Track call IDs currently being analyzed so that overlapping analysis runs
     * for the same call don't each call Gemini. The set is guarded by [analysisMutex].
     */
    private val analysisMutex = Mutex()
    /**
     * This is a plain set; it is only read or changed while analysisMutex is held.
     */
    private val activeAnalyzingCallIds = mutableSetOf<Long>()

    suspend fun analyzeAndSaveCall(context: Context, call: CallRecordEntity): CallRecordEntity = withContext(Dispatchers.IO) {
        // Dedup guard: atomically claim this call.id in the in-flight set.
        analysisMutex.lock()
        try {
            // This early return sits before the try whose finally releases the claim, so a skipped
            // run never removes the id that the running analysis still holds.
            if (call.id in activeAnalyzingCallIds) {
                android.util.Log.w(TAG, "Call ${call.id} is already being analyzed. Skipping concurrent run.")
                return@withContext call
            }
            activeAnalyzingCallIds.add(call.id)
        } finally {
            analysisMutex.unlock()
        }

        // Every exit from here, including the classified-call skip below, passes through the
        // finally that releases the claim, so a call id never stays stuck in the in-flight set.
        return@withContext try {
            // STEP 0: Only run on client calls
            if (call.isPersonal || call.customTab.isNotBlank()) {
                android.util.Log.d(TAG, "Skipping analysis for classified call ${call.id}")
                return@withContext call
            }

            // Pre-flight guard for rows without a recording
            if (call.recordingUri.isNullOrBlank()) {
                // Marking the row failed makes the dashboard count it as failed rather than as no
                // recording, since isAnalysisFailed is checked first there.
                val noRecCall = call.copy(
                    isAnalysisFailed = true,
                    failureReason = "No recording found"
                )
                callDao.updateCall(noRecCall)
                return@withContext noRecCall
            }

            // STEP 1 & 2: Analyze the call audio with Gemini
            val result = GeminiCallAnalyzer.analyzeCallAudio(context, call)

            // STEP 3: Save extracted structured data to Room DB
            val updatedCall = call.copy(
                isAnalyzed = true,
                isAnalysisFailed = false,
                failureReason = "",
                summary = result.summary,
                clientName = result.clientName,
                requirement = result.requirement,
                productService = result.productService,
                quantity = result.quantity,
                budget = result.budget,
                location = result.location,
                timeline = result.timeline,
                // A manually set temperature survives re-analysis.
                leadTemperature = if (call.isTemperatureManual) call.leadTemperature
                                  else result.leadTemperature.name,
                meetingDate = result.meetingDate,
                nextFollowUpDate = result.nextFollowUpDate,
                actionItemsJson = com.example.data.model.ActionItem.serializeList(result.actionItems),
                whatsappReply = result.whatsappReply,
                analyzedAt = System.currentTimeMillis(),
                webSyncState = "PENDING"
            )
            callDao.updateCall(updatedCall)
            return@withContext updatedCall
        } catch (e: GeminiAnalysisException) {
            // This catch must stay ahead of the generic Exception catch or it would never run. Its
            // reason is stored as failureReason, while any other failure stores the fixed text "AI
            // error".
            android.util.Log.e(TAG, "Analysis failed for call ${call.id}: ${e.reason}")
            val failedCall = call.copy(
                isAnalysisFailed = true,
                failureReason = e.reason
            )
            callDao.updateCall(failedCall)
            return@withContext failedCall
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Analysis failed for call ${call.id}: ${e.message}", e)
            val failedCall = call.copy(
                isAnalysisFailed = true,
                failureReason = "AI error"
            )
            callDao.updateCall(failedCall)
            return@withContext failedCall
        } finally {
            // Release claim
            analysisMutex.lock()
            try {
                // The lock is taken again because other runs may be checking or adding ids at the
                // same moment. The plain set is only safe to touch while the mutex is held.
                activeAnalyzingCallIds.remove(call.id)
            } finally {
                analysisMutex.unlock()
            }
        }
    }

    fun calculateDashboardStats(calls: List<CallRecordEntity>): DashboardStats {
        var incoming = 0
        var incomingSec = 0L
        var outgoing = 0
        var outgoingSec = 0L
        var missed = 0
        var notConnected = 0

        var totalDurationSec = 0L
        var longestCallSec = 0
        var longestCaller = ""

        var analyzedCount = 0
        var pendingCount = 0
        var failedCount = 0
        var noRecordingCount = 0

        val hotNums = mutableSetOf<String>()
        val warmNums = mutableSetOf<String>()
        val coldNums = mutableSetOf<String>()
        val personalNums = mutableSetOf<String>()
        val noTagNums = mutableSetOf<String>()
        val customNums = mutableMapOf<String, MutableSet<String>>()
        // Stats are unique-number based (like call logs): several calls to one
        // caller count once.
        val allNums = mutableSetOf<String>()
        val incomingNums = mutableSetOf<String>()
        val outgoingNums = mutableSetOf<String>()
        val missedNums = mutableSetOf<String>()
        val notConnectedNums = mutableSetOf<String>()

        for (call in calls) {
            // Digits only, so "+1 555-0100" and "15550100" count as one caller here.
            val num = call.phoneNumber.filter { it.isDigit() }
            if (num.isNotEmpty()) {
                allNums += num
                if (CallFilterCategory.INCOMING.matches(call)) incomingNums += num
                if (CallFilterCategory.OUTGOING.matches(call)) outgoingNums += num
                if (CallFilterCategory.MISSED.matches(call)) missedNums += num
                if (CallFilterCategory.NOT_CONNECTED.matches(call)) notConnectedNums += num
            }
            // Only these three type strings feed the counters. A call of any other type adds to
            // none of them or to totalCallsCount.
            when (call.callType) {
                "INCOMING" -> {
                    incoming++
                    incomingSec += call.durationSeconds
                }
                "OUTGOING" -> {
                    // An outgoing call of zero seconds counts as not connected, and its zero still
                    // goes into outgoingSec.
                    if (call.durationSeconds > 0) {
                        outgoing++
                    } else {
                        notConnected++
                    }
                    outgoingSec += call.durationSeconds
                }
                "MISSED" -> missed++
            }

            // The strict > keeps the first of several equally long calls. longestCaller stays ""
            // when no call lasts over 0 s.
            if (call.durationSeconds > longestCallSec) {
                longestCallSec = call.durationSeconds
                longestCaller = if (call.hasContactName()) call.callerName else call.phoneNumber
            }

            // Personal takes priority over a custom tab, and both keep the call out of the
            // analysis and temperature counts.
            if (call.isPersonal) {
                personalNums.add(num)
            } else if (call.customTab.isNotBlank()) {
                customNums.getOrPut(call.customTab) { mutableSetOf() }.add(num)
            } else {
                if (CallFilterCategory.NO_TAG.matches(call)) noTagNums.add(num)
                // Analysis states are counted per call, but temperatures per distinct number. A
                // number with one HOT and one COLD call lands in both sets.
                if (call.isAnalyzed) {
                    analyzedCount++
                    when (call.temperature) {
                        LeadTemperature.HOT -> hotNums.add(num)
                        LeadTemperature.WARM -> warmNums.add(num)
                        LeadTemperature.COLD -> coldNums.add(num)
                    }
                } else if (call.isAnalysisFailed) {
                    failedCount++
                } else if (call.recordingUri.isNullOrBlank()) {
                    noRecordingCount++
                } else {
                    pendingCount++
                }
            }
        }

        // Missed calls add no duration to the total.
        totalDurationSec = incomingSec + outgoingSec
        // The divisor counts every call with a positive duration, whatever its type. Example:
        // incoming calls of 60 s and 120 s plus an outgoing call of 0 s give 180 / 2 = 90.
        val validDurationsCount = calls.count { it.durationSeconds > 0 }
        val avgDurationSec = if (validDurationsCount > 0) totalDurationSec / validDurationsCount else 0L

        val recordingsAvailable = calls.count { !it.recordingUri.isNullOrBlank() }

        val kinds = listOf(
            CallFilterCategory.INCOMING,
            CallFilterCategory.MISSED,
            CallFilterCategory.OUTGOING,
            CallFilterCategory.NOT_CONNECTED
        )
        // ALL covers only calls that match one of the four kinds, and a call matching several is
        // still counted once.
        val tabBreakdowns: Map<CallFilterCategory, CallBreakdown> = buildMap {
            for (cat in kinds) {
                val subList = calls.filter { cat.matches(it) }
                put(cat, breakdownOf(subList))
            }
            val dialCalls = calls.filter { c -> kinds.any { it.matches(c) } }
            put(CallFilterCategory.ALL, breakdownOf(dialCalls))
        }

        return DashboardStats(
            incomingCount = incoming,
            incomingDuration = incomingSec,
            outgoingCount = outgoing,
            outgoingDuration = outgoingSec,
            missedCount = missed,
            notConnectedCount = notConnected,
            totalCallsCount = incoming + missed + outgoing + notConnected,
            totalDuration = totalDurationSec,
            totalCallers = allNums.size,
            incomingLeads = incomingNums.size,
            outgoingLeads = outgoingNums.size,
            missedLeads = missedNums.size,
            notConnectedLeads = notConnectedNums.size,
            avgDuration = avgDurationSec,
            longestCall = longestCallSec,
            longestCaller = longestCaller,
            recordingAvailableCount = recordingsAvailable,
            analyzedCount = analyzedCount,
            pendingCount = pendingCount,
            failedCount = failedCount,
            noRecordingCount = noRecordingCount,
            hotLeadsCount = hotNums.size,
            warmLeadsCount = warmNums.size,
            coldLeadsCount = coldNums.size,
            personalCount = personalNums.size,
            noTagCount = noTagNums.size,
            customCounts = customNums.mapValues { it.value.size },
            tabBreakdowns = tabBreakdowns
        )
    }

    /**
     * Numbers are distinct digit strings, with empty ones left out.
     */
    private fun breakdownOf(rowsForTab: List<CallRecordEntity>): CallBreakdown =
        CallBreakdown(
            unique = rowsForTab.map { it.phoneNumber.filter { c -> c.isDigit() } }
                .filter { it.isNotEmpty() }.toSet().size,
            calls = rowsForTab.size,
            work = rowsForTab.count { CallMeasure.WORK.matches(it) },
            recording = rowsForTab.count { CallMeasure.RECORDING.matches(it) },
            analysis = rowsForTab.count { CallMeasure.ANALYSIS.matches(it) }
        )

    /**
     * FULL reads from the scope floor; the other scopes read from the newest
     * stored row when that is later than the floor.
     */
    companion object {
        // Example: with a floor of 1,000 and a newest stored row at 5,000, the result is 5,000; a
        // newest of 500 or null gives 1,000. Because importCallLogs filters with >=, the newest
        // stored row is read again and dropped as a duplicate.
        fun syncWindowStart(scope: SyncScope, newestStored: Long?, now: Long): Long {
            val floor = scope.startMillis(now)
            if (scope == SyncScope.FULL) return floor
            return if (newestStored != null && newestStored > floor) newestStored else floor
        }

        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which is past Int range. The 30L makes the
        // whole product Long.
        private const val THIRTY_DAYS_MS = 30L * 24 * 60 * 60 * 1000L
    }

    /**
     * Read the live call log and insert any entries we don't already have.
     *
     * Only entries from [syncWindowStart] onwards are read. Returns the number
     * of newly inserted calls so the caller can decide whether to also kick off
     * a recording scan.
     */
    suspend fun importCallLogs(context: Context, scope: SyncScope = SyncScope.RECENT): Int = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val projection = arrayOf(
            android.provider.CallLog.Calls.NUMBER,
            android.provider.CallLog.Calls.CACHED_NAME,
            android.provider.CallLog.Calls.TYPE,
            android.provider.CallLog.Calls.DURATION,
            android.provider.CallLog.Calls.DATE,
            android.provider.CallLog.Calls._ID
        )
        val windowStart = syncWindowStart(scope, callDao.getNewestCallTimestamp(), System.currentTimeMillis())
        val selection = "${android.provider.CallLog.Calls.DATE} >= ?"
        val selectionArgs = arrayOf(windowStart.toString())

        // Dedup happens at the DB level; only NEW rows are counted.
        var importCount = 0
        // Counters for the import telemetry.
        var importedAsNew = 0
        var skippedAsDuplicate = 0

        // Paginate the call-log query so a large history doesn't overflow the
        // Binder parcel on the cursor read; the scope cap bounds the rows read.
        val scopeRowCap = scope.maxRows
        val pageSize = 500
        var offset = 0
        // Reading stops after scope.maxRows rows or at the first short page, whichever comes
        // first.
        while (offset < scopeRowCap) {
            val limit = minOf(pageSize, scopeRowCap - offset)
            val pageUri = android.net.Uri.Builder()
                .scheme("content")
                .authority(android.provider.CallLog.Calls.CONTENT_URI.authority)
                .path(android.provider.CallLog.Calls.CONTENT_URI.path ?: "/calls")
                .appendQueryParameter(android.provider.CallLog.Calls.LIMIT_PARAM_KEY, limit.toString())
                .appendQueryParameter(android.provider.CallLog.Calls.OFFSET_PARAM_KEY, offset.toString())
                .build()
            // Per-page cursor — closed by `use` before we move to the next offset.
            val pageRowIds = ArrayList<String>(pageSize)
            val pageEntities = ArrayList<CallRecordEntity>(pageSize)
            var pageRowCount = 0
            resolver.query(
                pageUri, projection, selection, selectionArgs,
                "${android.provider.CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                val numberIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER)
                val nameIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME)
                val typeIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE)
                val durationIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION)
                val dateIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.DATE)
                val logIdIndex = cursor.getColumnIndex(android.provider.CallLog.Calls._ID)

                while (cursor.moveToNext()) {
                    // The row is counted before any skip, so offset follows the rows the provider
                    // returned, including those dropped below for a missing number or date.
                    pageRowCount++
                    // A provider that faults on a single column must not abort
                    // the whole read.
                    val numberRaw = com.example.data.importer.RobustCursorField.readString(cursor, numberIndex, "calllog.number")
                    // Rows without a number or a date are dropped. A missing type defaults to 1
                    // and a missing duration to 0.
                    val number = numberRaw?.takeIf { it.isNotBlank() } ?: continue
                    val cachedName = com.example.data.importer.RobustCursorField.readString(cursor, nameIndex, "calllog.name")
                    val typeInt = com.example.data.importer.RobustCursorField.readInt(cursor, typeIndex, "calllog.type") ?: 1
                    val duration = com.example.data.importer.RobustCursorField.readInt(cursor, durationIndex, "calllog.duration") ?: 0
                    val startTime = com.example.data.importer.RobustCursorField.readLong(cursor, dateIndex, "calllog.date") ?: continue
                    val deviceIdLong = com.example.data.importer.RobustCursorField.readLong(cursor, logIdIndex, "calllog.id") ?: 0L

                    val callType = com.example.data.importer.CallLogMapping.typeName(typeInt)

                    // This placeholder must match the string refreshContactNames looks up.
                    val callerName = if (!cachedName.isNullOrBlank()) cachedName else CallRecordEntity.UNKNOWN_CALLER

                    pageEntities.add(
                        CallRecordEntity(
                            callerName = callerName,
                            phoneNumber = number,
                            callType = callType,
                            durationSeconds = duration,
                            timestamp = startTime
                        )
                    )
                    // Only positive ids are collected, so pageRowIds can be shorter than
                    // pageEntities and is not aligned with it by index.
                    if (deviceIdLong > 0L) {
                        pageRowIds += deviceIdLong.toString()
                    }
                }
            }
            if (pageEntities.isNotEmpty()) {
                // One transaction for the whole page; it returns the newly
                // written rows, the rest were duplicates.
                val wrote = callDao.importCallLogPage(pageEntities, pageRowIds)
                importedAsNew += wrote
                // Anything built but not written counts as a duplicate: 500 built and 480 written
                // gives 20 skipped.
                skippedAsDuplicate += pageEntities.size - wrote
            }
            // Advance by rows the provider actually returned, not our `limit`
            // guess. Once the cursor yields fewer than `limit` rows we have
            // reached the end of the scope window — break out so we don't
            // issue one more empty query.
            offset += pageRowCount
            // A short page ends the loop. With maxRows 1,200, pages of 500, 500 and 200 are
            // requested, and a first page of 320 rows stops it at once.
            if (pageRowCount < limit) break
        }

        importCount = importedAsNew
        com.example.data.importer.ImportTelemetry.recordCallImport(
            inserted = importedAsNew, skipped = skippedAsDuplicate
        )
        android.util.Log.d(TAG, "importCallLogs: just-inserted=$importCount, source-of-truth=${callDao.getCount()}, ignored(dup)=$skippedAsDuplicate")

        // This runs on every import so rows just stored as "Unknown Caller" get a contact name
        // when one exists.
        refreshContactNames(context)

        importCount
    }

    suspend fun refreshContactNames(context: Context) = withContext(Dispatchers.IO) {
        refreshContactNames(ContactNameResolver(context))
    }

    /** Fill in caller names for numbers still stored as "Unknown Caller". */
    private suspend fun refreshContactNames(contacts: ContactNameResolver) {
        // Without contacts permission nothing changes. Failures are only logged, so importCallLogs
        // still returns its count.
        if (!contacts.hasPermission()) return
        try {
            val numbers = callDao.getNumbersWithoutContactName(CallRecordEntity.UNKNOWN_CALLER)
            for (number in numbers) {
                val resolved = contacts.lookup(number) ?: continue
                callDao.setCallerNameForNumber(number, resolved)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed refreshing contact names: ${e.message}", e)
        }
    }

    /**
     * For every call in the recent window that lacks a recording URI, look for
     * an audio file whose filename carries the call's phone number (or caller
     * name) AND whose lastModified is close to the call's time.
     * On match: stamp the recording URI in the Room DB.
     *
     * Folder resolution:
     *   - If [customFolderUri] is non-null, use it (SAF tree URI granted by user).
     *   - Otherwise, and for calls the folder has no file for, search MediaStore.
     *
     * Matching strategy: [RecordingMatcher.findRecordingForCall] scores each
     * file in the window around the call; a file naming a different number,
     * or already linked to another call, is never taken.
     *
     * Returns the number of calls whose recordingUri was just stamped.
     */
    suspend fun matchRecordings(
        context: Context,
        customFolderUri: String? = null,
        scope: SyncScope = SyncScope.RECENT,
        onProgress: suspend (done: Int, matched: Int) -> Unit = { _, _ -> }
    ): Int = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // SyncScope.FULL ignores the 30-day window minimum and scans the
        // entire DB. The other scopes respect the [THIRTY_DAYS_MS] floor.
        val windowMs =
            if (scope == SyncScope.FULL) Long.MAX_VALUE else THIRTY_DAYS_MS
        // With FULL, now minus Long.MAX_VALUE cannot overflow because now is not negative. The
        // cutoff becomes a large negative number that admits every call.
        val cutoff = System.currentTimeMillis() - windowMs

        // Only calls without a recording yet, pulled up front so the progress
        // total is known.
        val pending = callDao.getCallsWithoutRecordingSince(cutoff)
        // A file already linked to a call is never linked to a second one.
        val linkedUris = callDao.getAllLinkedRecordingUris().toMutableSet()

        // Number of calls processed so far, reported through [onProgress].
        var done = 0

        // Resolve which files exist. We snapshot the folder ONCE per sync
        // (not per call); null leaves each call to a MediaStore search.
        var candidates: List<SafFileItem>? = null

        if (customFolderUri != null) {
            com.example.data.importer.RecordingMatchTelemetry.recordSafUriConfigured()
            val uriCandidates = if (RecordingMatcher.hasFolderAccess(context, customFolderUri)) {
                RecordingMatcher.listSafFiles(context, android.net.Uri.parse(customFolderUri))
            } else null
            if (uriCandidates == null) {
                // SAF grant gone (URI revoked / invalid). Bail out so the
                // caller sees the failure instead of silently degrading to
                // a no-op sync.
                com.example.data.importer.RecordingMatchTelemetry.recordSafEarlyReturn(
                    callsSeen = pending.size, callsMatched = 0
                )
                // An unreadable SAF folder yields 0 matches and is reported as an early return
                // rather than as a match outcome.
                return@withContext 0
            }
            candidates = uriCandidates
            android.util.Log.i(TAG,
                "matchRecordings: ${uriCandidates.size} candidate files visible")
        }

        var matchedCount = 0
        var isMatchOutcomePublished = false
        try {
            for (call in pending) {
            val index = done + 1
            // Progress is reported before the call is handled. index already counts this call,
            // while matchedCount does not, so the first call reports (1, 0).
            onProgress(index, matchedCount)

            android.util.Log.d(TAG, "Checking call: [callerName=${call.callerName}] | [dialedNumber=${call.phoneNumber}] | [localTime=${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(call.timestamp))}]")

            val matched = RecordingMatcher.findRecordingForCall(
                context,
                call.phoneNumber,
                call.callerName,
                call.timestamp,
                call.durationSeconds,
                customFolderUri,
                linkedUris,
                candidates
            )

            if (matched != null) {
                val recordingUri = matched.uri.toString()
                callDao.updateCall(call.copy(recordingUri = recordingUri))
                linkedUris += recordingUri

                matchedCount++
            }
            done++
            }

            android.util.Log.i(TAG,
                "matchRecordings done: $matchedCount match(es) of ${pending.size}")
            com.example.data.importer.RecordingMatchTelemetry.recordMatchOutcome(
                callsSeen = pending.size, callsMatched = matchedCount
            )
            // This flag keeps recordMatchOutcome to exactly one report per scan. The finally
            // reports only when the loop threw or was cancelled.
            isMatchOutcomePublished = true
            matchedCount
        } finally {
            // Publish the outcome if the scan ended early.
            if (!isMatchOutcomePublished) {
                com.example.data.importer.RecordingMatchTelemetry.recordMatchOutcome(
                    callsSeen = pending.size, callsMatched = matchedCount
                )
            }
        }
    }

}
