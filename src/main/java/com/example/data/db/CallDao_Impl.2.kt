package com.example.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallRecordEntity
import kotlinx.coroutines.flow.Flow

/**
 * Maps rows of the calls table to CallRecordEntity; every query here reads all columns with SELECT
 * * and looks each one up by name.
 */
@Suppress("UNCHECKED_CAST")
public class CallDao_Impl(
  __db: RoomDatabase,
) : CallDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Emits the calls whose timestamp lies in the closed range from startTime to endTime, newest
   * first, and emits again each time the calls table changes.
   */
  public override fun getCallsBetween(startTime: Long, endTime: Long): Flow<List<CallRecordEntity>> {
    // Both bounds are inclusive, so a row stamped exactly startTime or endTime is returned; if
    // startTime is greater than endTime no row matches and the list is empty.
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp DESC"
    // The flow is tied to the "calls" table, so it re-runs only on changes to that table; false
    // means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite bind positions start at 1 and follow the order of the ? marks: startTime fills the
      // lower bound, endTime the upper.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endTime)
        // Column positions are resolved once per query rather than per row; a column missing from
        // the result throws here, before any row is read.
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
        val _result: MutableList<CallRecordEntity> = mutableListOf()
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
          // The stored integer is narrowed to Int, so a value above Int.MAX_VALUE wraps, e.g.
          // 2147483648 reads as -2147483648.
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
          // Booleans are stored as integers: 0 reads as false and any other value as true, so 2
          // also becomes true.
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
          // Arguments are passed by position and must follow the order of the CallRecordEntity
          // constructor; many neighbours are Strings, so a swapped pair would still compile.
          _item =
              CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        // The list is returned even when no row matched, so callers get an empty list, never null.
        _result
      } finally {
        // Runs even when a column lookup or a row read throws, so the statement is always closed.
        _stmt.close()
      }
    }
  }

  /**
   * Same range and order as getCallsBetween, but leaves out rows marked personal.
   */
  public override fun getNonPersonalCallsBetween(startTime: Long, endTime: Long): Flow<List<CallRecordEntity>> {
    // isPersonal = 0 keeps only rows stored as 0; a NULL isPersonal also fails the test under SQL
    // comparison rules and is left out.
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND timestamp <= ? AND isPersonal = 0 ORDER BY timestamp DESC"
    // Row mapping is handed to a helper; the flow is still re-run on every change to the calls
    // table.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      getNonPersonalCallsBetweenLambda8(_sql, startTime, endTime, _connection)
    }
  }

  // Runs the given query without arguments and maps every row to a CallRecordEntity.
  private fun getNonPersonalCallsLambda6(_sql: String, _connection: SQLiteConnection): List<CallRecordEntity> {
    // The connection belongs to the caller; this method owns only the statement and closes it
    // before returning.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // As in getCallsBetween, a column missing from the result throws here, before any row is
      // read.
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
      val _result: MutableList<CallRecordEntity> = mutableListOf()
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
        // Narrowed from Long to Int as in getCallsBetween, so values above Int.MAX_VALUE wrap.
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
        // Any nonzero stored value reads as true.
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
        // Argument order must match the CallRecordEntity constructor, as in getCallsBetween.
        _item =
            CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
        _result.add(_item)
      }
      // The finally block still runs after this return, so the statement is closed before the list
      // reaches the caller.
      return _result
    } finally {
      _stmt.close()
    }
  }
}
