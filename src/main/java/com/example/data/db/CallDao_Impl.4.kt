package com.example.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallRecordEntity
import kotlinx.coroutines.flow.Flow

/**
 * These warning suppressions cover the casts and deprecated library calls used throughout the
 * class.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL_OF_REDUNDANT_BACKING_FIELD", "DEPRECATION"])
public class CallDao_Impl public constructor(
  __db: RoomDatabase,
) : CallDao {
  /**
   * Every query in this class goes through this database instance.
   */
  private val __db: RoomDatabase

  init {
    // The constructor parameter shares the property's name, so "this." is needed to assign the
    // field rather than the parameter to itself.
    this.__db = __db
  }

  // Reads all calls whose timestamp lies in the bound range; the statement is always closed.
  internal fun getCallsBetweenOnceLambda10(_sql: String, startTime: Long, endTime: Long, _connection: SQLiteConnection): List<CallRecordEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite placeholders are 1-based. The caller's SQL must take startTime as its first
      // parameter and endTime as its second.
      var _argIndex: Int = 1
      // Binding both values before the first step ensures every row read uses the given range.
      _stmt.bindLong(_argIndex, startTime)
      _argIndex = 2
      _stmt.bindLong(_argIndex, endTime)
      // Column positions are looked up by name once, before any row is stepped, so a renamed or
      // missing column throws here rather than partway through the results.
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
      val _columnIndexOfIsTemperatureManual: Int = getColumnIndexOrThrow(_stmt, "isTemperatureManual")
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
      val _columnIndexOfIsRecordingUploaded: Int = getColumnIndexOrThrow(_stmt, "isRecordingUploaded")
      // When no row matches, the caller gets an empty list, never null.
      val _result: MutableList<CallRecordEntity> = mutableListOf()
      // Each step advances to the next row, and the loop ends when step() returns false.
      while (_stmt.step()) {
        val _item: CallRecordEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpCallerName: String
        _tmpCallerName = _stmt.getText(_columnIndexOfCallerName)
        val _tmpCallerCompany: String
        _tmpCallerCompany = _stmt.getText(_columnIndexOfCallerCompany)
        val _tmpPhoneNumber: String
        _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
        val _tmpCallType: String
        _tmpCallType = _stmt.getText(_columnIndexOfCallType)
        val _tmpTimestamp: Long
        _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
        val _tmpDurationSeconds: Int
        // The column is read as a Long and narrowed with toInt(), which keeps only the low 32
        // bits. A stored 2147483648 comes back as -2147483648.
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
        val _tmpRecordingUri: String?
        if (_stmt.isNull(_columnIndexOfRecordingUri)) {
          _tmpRecordingUri = null
        } else {
          _tmpRecordingUri = _stmt.getText(_columnIndexOfRecordingUri)
        }
        // Each flag column is read through its own temporary, so a value from one flag cannot leak
        // into another.
        val _tmpIsVoiceSummary: Boolean
        val _tmp: Int
        // Flags are stored as integers, and any nonzero value maps to true, so 2 reads as true and
        // 0 as false. Because the value is narrowed to Int before the test, a stored 4294967296
        // narrows to 0 and reads as false.
        _tmp = _stmt.getLong(_columnIndexOfIsVoiceSummary).toInt()
        _tmpIsVoiceSummary = _tmp != 0
        val _tmpSummary: String
        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        val _tmpClientName: String
        _tmpClientName = _stmt.getText(_columnIndexOfClientName)
        val _tmpRequirement: String
        _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
        val _tmpProductService: String
        _tmpProductService = _stmt.getText(_columnIndexOfProductService)
        val _tmpQuantity: String
        _tmpQuantity = _stmt.getText(_columnIndexOfQuantity)
        val _tmpBudget: String
        _tmpBudget = _stmt.getText(_columnIndexOfBudget)
        val _tmpLocation: String
        _tmpLocation = _stmt.getText(_columnIndexOfLocation)
        val _tmpTimeline: String
        _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
        val _tmpLeadTemperature: String
        _tmpLeadTemperature = _stmt.getText(_columnIndexOfLeadTemperature)
        val _tmpIsTemperatureManual: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsTemperatureManual).toInt()
        _tmpIsTemperatureManual = _tmp_1 != 0
        val _tmpMeetingDate: String
        _tmpMeetingDate = _stmt.getText(_columnIndexOfMeetingDate)
        val _tmpNextFollowUpDate: String
        _tmpNextFollowUpDate = _stmt.getText(_columnIndexOfNextFollowUpDate)
        val _tmpActionItemsJson: String
        _tmpActionItemsJson = _stmt.getText(_columnIndexOfActionItemsJson)
        val _tmpWhatsappReply: String
        _tmpWhatsappReply = _stmt.getText(_columnIndexOfWhatsappReply)
        val _tmpIsAnalyzed: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfIsAnalyzed).toInt()
        _tmpIsAnalyzed = _tmp_2 != 0
        val _tmpIsAnalysisFailed: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfIsAnalysisFailed).toInt()
        _tmpIsAnalysisFailed = _tmp_3 != 0
        val _tmpFailureReason: String
        _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
        val _tmpAnalyzedAt: Long
        _tmpAnalyzedAt = _stmt.getLong(_columnIndexOfAnalyzedAt)
        val _tmpIsPersonal: Boolean
        val _tmp_4: Int
        _tmp_4 = _stmt.getLong(_columnIndexOfIsPersonal).toInt()
        _tmpIsPersonal = _tmp_4 != 0
        val _tmpCustomTab: String
        _tmpCustomTab = _stmt.getText(_columnIndexOfCustomTab)
        val _tmpWebSyncState: String
        _tmpWebSyncState = _stmt.getText(_columnIndexOfWebSyncState)
        val _tmpWebSyncedAt: Long
        _tmpWebSyncedAt = _stmt.getLong(_columnIndexOfWebSyncedAt)
        val _tmpWebRejectReason: String
        _tmpWebRejectReason = _stmt.getText(_columnIndexOfWebRejectReason)
        val _tmpIsRecordingUploaded: Boolean
        val _tmp_5: Int
        _tmp_5 = _stmt.getLong(_columnIndexOfIsRecordingUploaded).toInt()
        _tmpIsRecordingUploaded = _tmp_5 != 0
        // Arguments are passed by position, so their order must match the CallRecordEntity
        // constructor exactly. Most fields are String, so a reordered entity property would still
        // compile and would silently land in the wrong field.
        _item =
            CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
        // Rows are appended in the order the statement yields them, so any ordering comes from the
        // SQL alone.
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed in finally, so it is released even when binding, a column lookup
      // or row mapping throws.
      _stmt.close()
    }
  }

  public override suspend fun findCall(number: String, timestamp: Long): CallRecordEntity? {
    // LIMIT 1 returns at most one row even when several share the same number and timestamp. With
    // no ORDER BY, which of those rows is returned is not fixed.
    val _sql: String = "SELECT * FROM calls WHERE phoneNumber = ? AND timestamp = ? LIMIT 1"
    // The work runs on a read-only connection without opening a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Position 1 is the phone number and position 2 is the timestamp, matching the order of
        // the "?" marks in the query.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, number)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        // Column positions are resolved once, before the single step. A column absent from the
        // result throws before any value is read.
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
        val _columnIndexOfIsTemperatureManual: Int = getColumnIndexOrThrow(_stmt, "isTemperatureManual")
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
        val _columnIndexOfIsRecordingUploaded: Int = getColumnIndexOrThrow(_stmt, "isRecordingUploaded")
        val _result: CallRecordEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCallerName: String
          _tmpCallerName = _stmt.getText(_columnIndexOfCallerName)
          val _tmpCallerCompany: String
          _tmpCallerCompany = _stmt.getText(_columnIndexOfCallerCompany)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpCallType: String
          _tmpCallType = _stmt.getText(_columnIndexOfCallType)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpRecordingUri: String?
          if (_stmt.isNull(_columnIndexOfRecordingUri)) {
            _tmpRecordingUri = null
          } else {
            _tmpRecordingUri = _stmt.getText(_columnIndexOfRecordingUri)
          }
          val _tmpIsVoiceSummary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVoiceSummary).toInt()
          _tmpIsVoiceSummary = _tmp != 0
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpRequirement: String
          _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
          val _tmpProductService: String
          _tmpProductService = _stmt.getText(_columnIndexOfProductService)
          val _tmpQuantity: String
          _tmpQuantity = _stmt.getText(_columnIndexOfQuantity)
          val _tmpBudget: String
          _tmpBudget = _stmt.getText(_columnIndexOfBudget)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpTimeline: String
          _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          val _tmpLeadTemperature: String
          _tmpLeadTemperature = _stmt.getText(_columnIndexOfLeadTemperature)
          val _tmpIsTemperatureManual: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsTemperatureManual).toInt()
          _tmpIsTemperatureManual = _tmp_1 != 0
          val _tmpMeetingDate: String
          _tmpMeetingDate = _stmt.getText(_columnIndexOfMeetingDate)
          val _tmpNextFollowUpDate: String
          _tmpNextFollowUpDate = _stmt.getText(_columnIndexOfNextFollowUpDate)
          val _tmpActionItemsJson: String
          _tmpActionItemsJson = _stmt.getText(_columnIndexOfActionItemsJson)
          val _tmpWhatsappReply: String
          _tmpWhatsappReply = _stmt.getText(_columnIndexOfWhatsappReply)
          val _tmpIsAnalyzed: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAnalyzed).toInt()
          _tmpIsAnalyzed = _tmp_2 != 0
          val _tmpIsAnalysisFailed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsAnalysisFailed).toInt()
          _tmpIsAnalysisFailed = _tmp_3 != 0
          val _tmpFailureReason: String
          _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          val _tmpAnalyzedAt: Long
          _tmpAnalyzedAt = _stmt.getLong(_columnIndexOfAnalyzedAt)
          val _tmpIsPersonal: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsPersonal).toInt()
          _tmpIsPersonal = _tmp_4 != 0
          val _tmpCustomTab: String
          _tmpCustomTab = _stmt.getText(_columnIndexOfCustomTab)
          val _tmpWebSyncState: String
          _tmpWebSyncState = _stmt.getText(_columnIndexOfWebSyncState)
          val _tmpWebSyncedAt: Long
          _tmpWebSyncedAt = _stmt.getLong(_columnIndexOfWebSyncedAt)
          val _tmpWebRejectReason: String
          _tmpWebRejectReason = _stmt.getText(_columnIndexOfWebRejectReason)
          val _tmpIsRecordingUploaded: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsRecordingUploaded).toInt()
          _tmpIsRecordingUploaded = _tmp_5 != 0
          _result =
              CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
        } else {
          // A missing match is reported as null, not as an exception.
          _result = null
        }
        // The last expression is the value of the lambda, and performSuspending returns it.
        _result
      } finally {
        // Closing in finally releases the statement on every path, including the no-row path and
        // any exception during mapping.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike findCall, this is not suspending. It returns a cold Flow, and the query runs only when
   * the flow is collected.
   */
  public override fun getFollowUpCalls(): Flow<List<CallRecordEntity>> {
    // A row is kept if either date column holds something other than the empty string. A NULL in
    // both makes the SQL comparison unknown, and that row is excluded too. Newest calls come
    // first.
    val _sql: String = "SELECT * FROM calls WHERE (nextFollowUpDate != '' OR meetingDate != '') ORDER BY timestamp DESC"
    // The flow watches the "calls" table and runs the query again after writes to it, emitting a
    // fresh list each time. The query runs outside a transaction.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      getFollowUpCallsLambda12(_sql, _connection)
    }
  }
}
