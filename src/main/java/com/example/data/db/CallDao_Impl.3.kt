package com.example.data.db

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallRecordEntity

/**
 * These suppressions cover the underscore-prefixed local names and the qualified names used
 * throughout this class.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class CallDao_Impl(
  private val __db: RoomDatabase,
) : CallDao {
  /**
   * Looks up a single call record by id, or returns null when there is none.
   */
  override suspend fun getCallById(id: Long): CallRecordEntity? {
    // Only the first step is read. When no row has this id the method returns null rather than
    // throwing.
    val _sql: String = "SELECT * FROM calls WHERE id = ? LIMIT 1"
    // Runs the query on a read-only connection without opening a transaction, suspending the
    // caller instead of blocking it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite binding indices start at 1, not 0.
        _stmt.bindLong(_argIndex, id)
        // Columns are resolved by name once, before any row is read, so the column order of SELECT
        // * does not matter. A column missing from the table fails here with an exception rather
        // than producing a half-built entity.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCallerName: Int = getColumnIndexOrThrow(_stmt, "callerName")
        val _columnIndexOfCallerCompany: Int = getColumnIndexOrThrow(_stmt, "callerCompany")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfCallType: Int = getColumnIndexOrThrow(_stmt, "callType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfRecordingUri: Int = getColumnIndexOrThrow(_stmt, "recordingUri")
        val _columnIndexOfIsVoiceSummary: Int = getColumnIndexOrThrow(_stmt, "isVoiceSummary")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
        val _columnIndexOfProductService: Int = getColumnIndexOrThrow(_stmt, "productService")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfLeadTemperature: Int = getColumnIndexOrThrow(_stmt, "leadTemperature")
        val _columnIndexOfIsTemperatureManual: Int = getColumnIndexOrThrow(_stmt,
            "isTemperatureManual")
        val _columnIndexOfMeetingDate: Int = getColumnIndexOrThrow(_stmt, "meetingDate")
        val _columnIndexOfNextFollowUpDate: Int = getColumnIndexOrThrow(_stmt, "nextFollowUpDate")
        val _columnIndexOfActionItemsJson: Int = getColumnIndexOrThrow(_stmt, "actionItemsJson")
        val _columnIndexOfWhatsappReply: Int = getColumnIndexOrThrow(_stmt, "whatsappReply")
        val _columnIndexOfIsAnalyzed: Int = getColumnIndexOrThrow(_stmt, "isAnalyzed")
        val _columnIndexOfIsAnalysisFailed: Int = getColumnIndexOrThrow(_stmt, "isAnalysisFailed")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfAnalyzedAt: Int = getColumnIndexOrThrow(_stmt, "analyzedAt")
        val _columnIndexOfIsPersonal: Int = getColumnIndexOrThrow(_stmt, "isPersonal")
        val _columnIndexOfCustomTab: Int = getColumnIndexOrThrow(_stmt, "customTab")
        val _columnIndexOfWebSyncState: Int = getColumnIndexOrThrow(_stmt, "webSyncState")
        val _columnIndexOfWebSyncedAt: Int = getColumnIndexOrThrow(_stmt, "webSyncedAt")
        val _columnIndexOfWebRejectReason: Int = getColumnIndexOrThrow(_stmt, "webRejectReason")
        val _columnIndexOfIsRecordingUploaded: Int = getColumnIndexOrThrow(_stmt,
            "isRecordingUploaded")
        val _result: CallRecordEntity?
        if (_stmt.step()) {
          // Arguments are positional, so their order must match the CallRecordEntity constructor
          // exactly. Integer flag columns become true for any non-zero value. recordingUri is the
          // only column turned into null when SQL NULL is stored. durationSeconds is read as a
          // Long and narrowed with toInt(), which keeps only the low 32 bits, so 3,000,000,000
          // would come back negative.
          _result = CallRecordEntity(_stmt.getLong(_columnIndexOfId),
              _stmt.getText(_columnIndexOfCallerName), _stmt.getText(_columnIndexOfCallerCompany),
              _stmt.getText(_columnIndexOfPhoneNumber), _stmt.getText(_columnIndexOfCallType),
              _stmt.getLong(_columnIndexOfTimestamp), _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
              if (_stmt.isNull(_columnIndexOfRecordingUri)) null else
              _stmt.getText(_columnIndexOfRecordingUri),
              _stmt.getLong(_columnIndexOfIsVoiceSummary).toInt() != 0,
              _stmt.getText(_columnIndexOfSummary), _stmt.getText(_columnIndexOfClientName),
              _stmt.getText(_columnIndexOfRequirement), _stmt.getText(_columnIndexOfProductService),
              _stmt.getText(_columnIndexOfQuantity), _stmt.getText(_columnIndexOfBudget),
              _stmt.getText(_columnIndexOfLocation), _stmt.getText(_columnIndexOfTimeline),
              _stmt.getText(_columnIndexOfLeadTemperature),
              _stmt.getLong(_columnIndexOfIsTemperatureManual).toInt() != 0,
              _stmt.getText(_columnIndexOfMeetingDate), _stmt.getText(_columnIndexOfNextFollowUpDate),
              _stmt.getText(_columnIndexOfActionItemsJson),
              _stmt.getText(_columnIndexOfWhatsappReply), _stmt.getLong(_columnIndexOfIsAnalyzed).toInt() != 0,
              _stmt.getLong(_columnIndexOfIsAnalysisFailed).toInt() != 0,
              _stmt.getText(_columnIndexOfFailureReason), _stmt.getLong(_columnIndexOfAnalyzedAt),
              _stmt.getLong(_columnIndexOfIsPersonal).toInt() != 0, _stmt.getText(_columnIndexOfCustomTab),
              _stmt.getText(_columnIndexOfWebSyncState), _stmt.getLong(_columnIndexOfWebSyncedAt),
              _stmt.getText(_columnIndexOfWebRejectReason),
              _stmt.getLong(_columnIndexOfIsRecordingUploaded).toInt() != 0)
        } else {
          _result = null
        }
        // This value of the try expression becomes the result of the performSuspending block.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or the entity
        // mapping throws.
        _stmt.close()
      }
    }
  }

  override suspend fun getCallsBetweenOnce(
    startTime: Long,
    endTime: Long,
  ): List<CallRecordEntity> {
    // Both bounds are inclusive and rows come back newest first. A startTime later than endTime
    // matches nothing and yields an empty list.
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      getCallsBetweenOnceLambda10(_sql, startTime, endTime, _connection)
    }
  }

  public companion object {
    /**
     * Maps every row of the SQL the caller passes in. Placeholder 1 gets startTime and placeholder
     * 2 gets endTime, so that SQL must list them in that order. Any row filtering, such as on
     * isPersonal, comes only from that SQL, not from this mapping.
     */
    private fun getNonPersonalCallsBetweenLambda8(
      _sql: String,
      startTime: Long,
      endTime: Long,
      _connection: SQLiteConnection,
    ): List<CallRecordEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endTime)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCallerName: Int = getColumnIndexOrThrow(_stmt, "callerName")
        val _columnIndexOfCallerCompany: Int = getColumnIndexOrThrow(_stmt, "callerCompany")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfCallType: Int = getColumnIndexOrThrow(_stmt, "callType")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfRecordingUri: Int = getColumnIndexOrThrow(_stmt, "recordingUri")
        val _columnIndexOfIsVoiceSummary: Int = getColumnIndexOrThrow(_stmt, "isVoiceSummary")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
        val _columnIndexOfProductService: Int = getColumnIndexOrThrow(_stmt, "productService")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfLeadTemperature: Int = getColumnIndexOrThrow(_stmt, "leadTemperature")
        val _columnIndexOfIsTemperatureManual: Int = getColumnIndexOrThrow(_stmt,
            "isTemperatureManual")
        val _columnIndexOfMeetingDate: Int = getColumnIndexOrThrow(_stmt, "meetingDate")
        val _columnIndexOfNextFollowUpDate: Int = getColumnIndexOrThrow(_stmt, "nextFollowUpDate")
        val _columnIndexOfActionItemsJson: Int = getColumnIndexOrThrow(_stmt, "actionItemsJson")
        val _columnIndexOfWhatsappReply: Int = getColumnIndexOrThrow(_stmt, "whatsappReply")
        val _columnIndexOfIsAnalyzed: Int = getColumnIndexOrThrow(_stmt, "isAnalyzed")
        val _columnIndexOfIsAnalysisFailed: Int = getColumnIndexOrThrow(_stmt, "isAnalysisFailed")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfAnalyzedAt: Int = getColumnIndexOrThrow(_stmt, "analyzedAt")
        val _columnIndexOfIsPersonal: Int = getColumnIndexOrThrow(_stmt, "isPersonal")
        val _columnIndexOfCustomTab: Int = getColumnIndexOrThrow(_stmt, "customTab")
        val _columnIndexOfWebSyncState: Int = getColumnIndexOrThrow(_stmt, "webSyncState")
        val _columnIndexOfWebSyncedAt: Int = getColumnIndexOrThrow(_stmt, "webSyncedAt")
        val _columnIndexOfWebRejectReason: Int = getColumnIndexOrThrow(_stmt, "webRejectReason")
        val _columnIndexOfIsRecordingUploaded: Int = getColumnIndexOrThrow(_stmt,
            "isRecordingUploaded")
        // Rows are appended in the order the query returns them, so the caller's ORDER BY carries
        // through. A query with no matches returns this empty list, not null.
        val _result: MutableList<CallRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallRecordEntity
          _item = CallRecordEntity(_stmt.getLong(_columnIndexOfId),
              _stmt.getText(_columnIndexOfCallerName), _stmt.getText(_columnIndexOfCallerCompany),
              _stmt.getText(_columnIndexOfPhoneNumber), _stmt.getText(_columnIndexOfCallType),
              _stmt.getLong(_columnIndexOfTimestamp), _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
              if (_stmt.isNull(_columnIndexOfRecordingUri)) null else
              _stmt.getText(_columnIndexOfRecordingUri),
              _stmt.getLong(_columnIndexOfIsVoiceSummary).toInt() != 0,
              _stmt.getText(_columnIndexOfSummary), _stmt.getText(_columnIndexOfClientName),
              _stmt.getText(_columnIndexOfRequirement), _stmt.getText(_columnIndexOfProductService),
              _stmt.getText(_columnIndexOfQuantity), _stmt.getText(_columnIndexOfBudget),
              _stmt.getText(_columnIndexOfLocation), _stmt.getText(_columnIndexOfTimeline),
              _stmt.getText(_columnIndexOfLeadTemperature),
              _stmt.getLong(_columnIndexOfIsTemperatureManual).toInt() != 0,
              _stmt.getText(_columnIndexOfMeetingDate), _stmt.getText(_columnIndexOfNextFollowUpDate),
              _stmt.getText(_columnIndexOfActionItemsJson),
              _stmt.getText(_columnIndexOfWhatsappReply), _stmt.getLong(_columnIndexOfIsAnalyzed).toInt() != 0,
              _stmt.getLong(_columnIndexOfIsAnalysisFailed).toInt() != 0,
              _stmt.getText(_columnIndexOfFailureReason), _stmt.getLong(_columnIndexOfAnalyzedAt),
              _stmt.getLong(_columnIndexOfIsPersonal).toInt() != 0, _stmt.getText(_columnIndexOfCustomTab),
              _stmt.getText(_columnIndexOfWebSyncState), _stmt.getLong(_columnIndexOfWebSyncedAt),
              _stmt.getText(_columnIndexOfWebRejectReason),
              _stmt.getLong(_columnIndexOfIsRecordingUploaded).toInt() != 0)
          _result.add(_item)
        }
        // Returning from inside try still runs the finally block, so the statement is closed
        // before the list reaches the caller.
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
