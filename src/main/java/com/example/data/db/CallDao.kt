package com.example.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.data.model.CallRecordEntity
import com.example.data.model.NumberClassification
import kotlinx.coroutines.flow.Flow

@Dao
interface CallDao {
    /**
     * Personal calls are included here, unlike getNonPersonalCalls.
     */
    @Query("SELECT * FROM calls ORDER BY timestamp DESC")
    fun getAllCalls(): Flow<List<CallRecordEntity>>

    /** Normal call list: personal calls are hidden. */
    @Query("SELECT * FROM calls WHERE isPersonal = 0 ORDER BY timestamp DESC")
    fun getNonPersonalCalls(): Flow<List<CallRecordEntity>>

    /**
     * Both bounds are inclusive, so a call stamped exactly at endTime is returned.
     */
    @Query("SELECT * FROM calls WHERE timestamp >= :startTime AND timestamp <= :endTime ORDER BY timestamp DESC")
    fun getCallsBetween(startTime: Long, endTime: Long): Flow<List<CallRecordEntity>>

    /** Non-personal (Business) calls only. */
    @Query("SELECT * FROM calls WHERE isPersonal = 0 AND timestamp >= :startTime AND timestamp <= :endTime")
    fun getNonPersonalCallsBetween(startTime: Long, endTime: Long): Flow<List<CallRecordEntity>>

    /** One-shot variant of getCallsBetween. */
    @Query("SELECT * FROM calls WHERE timestamp >= :startTime AND timestamp <= :endTime")
    suspend fun getCallsBetweenOnce(startTime: Long, endTime: Long): List<CallRecordEntity>

    /**
     * nextFollowUpDate sorts as text, so the order is chronological only for a lexically sortable
     * date format.
     */
    @Query("SELECT * FROM calls WHERE nextFollowUpDate != '' ORDER BY nextFollowUpDate ASC")
    fun getFollowUpCalls(): Flow<List<CallRecordEntity>>

    /**
     * This matches on both number and exact timestamp; a call logged with a slightly different
     * timestamp is not found.
     */
    @Query("SELECT * FROM calls WHERE phoneNumber = :number AND timestamp = :timestamp LIMIT 1")
    suspend fun findCall(number: String, timestamp: Long): CallRecordEntity?

    /** Newest call timestamp, or null when there are no calls. */
    @Query("SELECT MAX(timestamp) FROM calls")
    suspend fun getNewestCallTimestamp(): Long?

    /** Voice-summary calls since a given time that still have no recording. */
    @Query("SELECT * FROM calls WHERE isVoiceSummary = 1 AND recordingUri IS NULL AND timestamp >= :since LIMIT :limit")
    suspend fun getSyncedCallsAwaitingRecording(since: Long, limit: Int): List<CallRecordEntity>

    /** Recorded calls still waiting for AI analysis, oldest first. */
    @Query("SELECT * FROM calls WHERE isVoiceSummary = 1 AND isAnalyzed = 0 AND isAnalysisFailed = 0 AND recordingUri IS NOT NULL ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getUnanalyzedEligibleCalls(limit: Int): List<CallRecordEntity>

    /**
     * DISTINCT returns a recording linked to several calls only once.
     */
    @Query("SELECT DISTINCT recordingUri FROM calls WHERE recordingUri IS NOT NULL")
    suspend fun getAllLinkedRecordingUris(): List<String>

    @Query("SELECT DISTINCT phoneNumber FROM calls")
    suspend fun getAllDistinctNumbers(): List<String>

    /** Calls since a given time that have a recording which was not uploaded yet. */
    @Query("SELECT * FROM calls WHERE recordingUri IS NOT NULL AND isRecordingUploaded = 0 AND timestamp >= :sinceTimestamp")
    suspend fun getCallsWithUnsentRecordingSince(sinceTimestamp: Long): List<CallRecordEntity>

    /** Calls since a given time that have no recording. */
    @Query("SELECT * FROM calls WHERE recordingUri IS NULL AND timestamp >= :sinceTimestamp")
    suspend fun getCallsWithoutRecordingSince(sinceTimestamp: Long): List<CallRecordEntity>

    /**
     * Per-number classification: whether any call of the number is personal,
     * plus the custom tab assigned to the number.
     */
    @Query(
        "SELECT phoneNumber, " +
            "MAX(CASE WHEN isPersonal = 1 THEN 1 ELSE 0 END) AS isPersonal, " +
            "MAX(CASE WHEN customTab != '' THEN customTab ELSE '' END) AS customTab " +
            "FROM calls GROUP BY phoneNumber"
    )
    /**
     * With conflicting tabs for one number, MAX over text picks the lexically greatest. For
     * example, "Family" and "Work" yield "Work". isPersonal is 1 if any call of the number is
     * personal.
     */
    suspend fun getClassifiedNumbers(): List<NumberClassification>

    /**
     * Mark one call personal / non-personal. `customTab` is cleared when the
     * call becomes non-personal.
     */
    @Query("UPDATE calls SET isPersonal = :isPersonal, customTab = CASE WHEN :isPersonal = 0 THEN '' ELSE customTab END WHERE id = :id")
    suspend fun setPersonalForCall(id: Long, isPersonal: Boolean)

    /** Mark every call for a number personal / non-personal (same tab rule as above). */
    @Query("UPDATE calls SET isPersonal = :isPersonal, customTab = CASE WHEN :isPersonal = 0 THEN '' ELSE customTab END WHERE phoneNumber = :phoneNumber")
    suspend fun setPersonalForNumber(phoneNumber: String, isPersonal: Boolean)

    /**
     * Setting isTemperatureManual to 1 flags the value as user-chosen; in this DAO, only these two
     * updates set it to 1.
     */
    @Query("UPDATE calls SET leadTemperature = :temperature, isTemperatureManual = 1 WHERE id = :id")
    suspend fun setLeadTemperature(id: Long, temperature: String)

    @Query("UPDATE calls SET leadTemperature = :temperature, isTemperatureManual = 1 WHERE phoneNumber = :phoneNumber")
    suspend fun setLeadTemperatureForNumber(phoneNumber: String, temperature: String)

    /**
     * REPLACE deletes and reinserts a row whose id already exists, so all its columns come from
     * the new entity. The returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCall(call: CallRecordEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(calls: List<CallRecordEntity>)

    /**
     * One transaction for a page of the call log: inserts the calls that [findCall] does not find
     * and returns how many it wrote. [rowIds] are the page's call-log row ids; no column keeps
     * them, so a stored call is known by its number and time.
     */
    @Transaction
    suspend fun importCallLogPage(calls: List<CallRecordEntity>, rowIds: List<String>): Int {
        var wrote = 0
        for (call in calls) {
            if (findCall(call.phoneNumber, call.timestamp) == null) {
                insertCall(call)
                wrote++
            }
        }
        return wrote
    }

    /**
     * The row is matched by id; if no row has that id, nothing changes.
     */
    @Update
    suspend fun updateCall(call: CallRecordEntity)

    @Delete
    suspend fun deleteCall(call: CallRecordEntity)

    @Query("SELECT * FROM calls WHERE id = :id")
    suspend fun getCallById(id: Long): CallRecordEntity?

    @Query("SELECT COUNT(*) FROM calls")
    suspend fun getCount(): Int

    /** Number of calls still pending web sync. */
    @Query("SELECT COUNT(*) FROM calls WHERE webSyncState = 'PENDING'")
    fun countPendingWebSync(): Flow<Int>

    /** Number of calls rejected by the web. */
    @Query("SELECT COUNT(*) FROM calls WHERE webSyncState = 'REJECTED'")
    fun countRejectedByWeb(): Flow<Int>

    /** Calls still pending web sync, oldest first. */
    @Query("SELECT * FROM calls WHERE webSyncState = 'PENDING' ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getCallsPendingWebSync(limit: Int): List<CallRecordEntity>

    /** Mark one call as rejected by the web, with the reason. */
    @Query("UPDATE calls SET webSyncState = 'REJECTED', webRejectReason = :reason WHERE id = :id")
    suspend fun markWebRejected(id: Long, reason: String)

    /** Reset every call's web state back to PENDING. */
    @Query("UPDATE calls SET webSyncState = 'PENDING', webRejectReason = ''")
    suspend fun resetWebSyncState()

    /**
     * Only the upload flag changes here; webSyncState is left as it is.
     */
    @Query("UPDATE calls SET isRecordingUploaded = 1 WHERE id = :id")
    suspend fun markRecordingUploaded(id: Long)

    /** Mark several calls as web-synced in one statement. */
    @Query("UPDATE calls SET webSyncState = 'SYNCED', webSyncedAt = :now, webRejectReason = '' WHERE id IN (:ids)")
    suspend fun markWebSynced(ids: List<Long>, now: Long)

    /** Tag one call with a custom tab. */
    @Query("UPDATE calls SET customTab = :tab WHERE id = :id")
    suspend fun setCustomTab(id: Long, tab: String)

    /** ALL calls for a number get the tab. */
    @Query("UPDATE calls SET customTab = :tab WHERE phoneNumber = :phoneNumber")
    suspend fun setCustomTabForNumber(phoneNumber: String, tab: String)

    /** Remove the tab from every entry carrying it. */
    @Query("UPDATE calls SET customTab = '' WHERE customTab = :tab")
    suspend fun clearCustomTab(tab: String)

    /** Per-tab call counts, largest tab first. */
    @Query("SELECT customTab AS tab, COUNT(*) AS n FROM calls WHERE customTab != '' GROUP BY customTab ORDER BY n DESC")
    fun tabCallCounts(): kotlinx.coroutines.flow.Flow<List<TabCount>>

    /** Put a manually assigned name on every call with a given number. */
    @Query("UPDATE calls SET callerName = :name WHERE phoneNumber = :phoneNumber")
    suspend fun setCallerNameForNumber(phoneNumber: String, name: String)

    /** Every distinct number with at least one "unknown" caller name — auto-naming candidates. */
    @Query("SELECT DISTINCT phoneNumber FROM calls WHERE callerName = :unknown")
    suspend fun getNumbersWithoutContactName(unknown: String): List<String>

    /** How many calls exist for a number. */
    @Query("SELECT COUNT(*) FROM calls WHERE phoneNumber = :phoneNumber")
    suspend fun countCallsForNumber(phoneNumber: String): Int

    /**
     * This deletes by key alone, so the caller needs no loaded entity.
     */
    @Query("DELETE FROM calls WHERE id = :id")
    suspend fun deleteCallById(id: Long)
}
