package com.example.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallRecordEntity
import com.example.data.model.NumberClassification
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
class CallDao_Impl(
  private val __db: RoomDatabase,
) : CallDao {
  /**
   * Runs the given query on a connection the caller already holds and returns column 0 of every
   * row as text. The statement is closed even if stepping throws.
   */
  private fun getAllLinkedRecordingUris(sql: String, connection: SQLiteConnection): List<String> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  override suspend fun getAllDistinctNumbers(): List<String> {
    // DISTINCT returns each number once, and empty numbers are left out. With no ORDER BY, the
    // order of the list is not defined.
    val _sql: String = "SELECT DISTINCT phoneNumber FROM calls WHERE phoneNumber != ''"
    // The arguments request a read-only connection with no wrapping transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun getNewestCallTimestamp(): Long? {
    // MAX over an empty table still yields one row holding NULL. That case, and the branch where
    // no row is returned, both give null.
    val _sql: String = "SELECT MAX(timestamp) FROM calls"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * unknown is bound as the placeholder name. A number qualifies if its callerName equals that
   * placeholder or is just the number itself.
   */
  override suspend fun getNumbersWithoutContactName(unknown: String): List<String> {
    val _sql: String =
        "SELECT DISTINCT phoneNumber FROM calls WHERE phoneNumber != '' AND (callerName = ? OR callerName = phoneNumber)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unknown)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT always yields exactly one row, so the 0 branch is a fallback only. toInt() keeps the low
   * 32 bits of the long count.
   */
  override suspend fun countCallsForNumber(phoneNumber: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM calls WHERE phoneNumber = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phoneNumber)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * GROUP BY collapses each number to one row. In SQLite, when a query has a single MAX aggregate,
   * the bare columns come from the row that holds that maximum. So the flags and tab reflect the
   * newest call among the rows that passed the WHERE filter, not the newest call overall.
   */
  override suspend fun getClassifiedNumbers(): List<NumberClassification> {
    val _sql: String =
        "SELECT phoneNumber, isPersonal, customTab, leadTemperature, isTemperatureManual, MAX(timestamp) AS latest FROM calls WHERE phoneNumber != '' AND (isPersonal = 1 OR customTab != '' OR isTemperatureManual = 1) GROUP BY phoneNumber"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These fixed positions follow the order of the SELECT list. Reordering or adding columns
        // there must shift these indices too.
        val _cursorIndexOfPhoneNumber: Int = 0
        val _cursorIndexOfIsPersonal: Int = 1
        val _cursorIndexOfCustomTab: Int = 2
        val _cursorIndexOfLeadTemperature: Int = 3
        val _cursorIndexOfIsTemperatureManual: Int = 4
        val _cursorIndexOfLatest: Int = 5
        val _result: MutableList<NumberClassification> = mutableListOf()
        while (_stmt.step()) {
          val _item: NumberClassification
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_cursorIndexOfPhoneNumber)
          val _tmpIsPersonal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_cursorIndexOfIsPersonal).toInt()
          // Any nonzero stored value reads as true, not just 1.
          _tmpIsPersonal = _tmp != 0
          val _tmpCustomTab: String
          _tmpCustomTab = _stmt.getText(_cursorIndexOfCustomTab)
          val _tmpLeadTemperature: String
          _tmpLeadTemperature = _stmt.getText(_cursorIndexOfLeadTemperature)
          val _tmpIsTemperatureManual: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_cursorIndexOfIsTemperatureManual).toInt()
          _tmpIsTemperatureManual = _tmp_1 != 0
          val _tmpLatest: Long
          _tmpLatest = _stmt.getLong(_cursorIndexOfLatest)
          _item =
              NumberClassification(_tmpPhoneNumber,_tmpIsPersonal,_tmpCustomTab,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpLatest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This counts every row, including rows with an empty phone number.
   */
  override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM calls"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Any state other than SYNCED or REJECTED counts as pending, including states these literals do
   * not name. Newest calls come first, so a small limit favours recent calls.
   */
  override suspend fun getCallsPendingWebSync(limit: Int): List<CallRecordEntity> {
    val _sql: String =
        "SELECT * FROM calls WHERE webSyncState != 'SYNCED' AND webSyncState != 'REJECTED' ORDER BY timestamp DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound as an integer parameter. In SQLite a negative LIMIT means no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * gives no fixed column order, so each index is resolved by name. A renamed or
        // dropped column throws here, before any row is read.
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
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          // recordingUri is the only column checked for NULL. Every other column is read as
          // non-null.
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
          // Arguments are positional and must stay in the constructor's parameter order. Several
          // neighbours share a type, so a swap would still compile.
          _item =
              CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The flow watches the "calls" table and reruns the count whenever that table is invalidated.
   * The false argument means the query is not wrapped in a transaction.
   */
  override fun countPendingWebSync(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM calls WHERE webSyncState != 'SYNCED' AND webSyncState != 'REJECTED'"
    // This uses the same filter as getCallsPendingWebSync, so the count matches the rows that
    // method can return when no limit applies.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun countRejectedByWeb(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM calls WHERE webSyncState = 'REJECTED'"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * since is inclusive. Personal calls, calls whose recording is already uploaded, and rows with a
   * null or empty recordingUri never qualify.
   */
  override suspend fun getSyncedCallsAwaitingRecording(since: Long, limit: Int): List<CallRecordEntity>
      {
    val _sql: String =
        "SELECT * FROM calls WHERE webSyncState = 'SYNCED' AND isPersonal = 0 AND isRecordingUploaded = 0 AND recordingUri IS NOT NULL AND recordingUri != '' AND timestamp >= ? ORDER BY timestamp DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      getSyncedCallsAwaitingRecordingLambda26(_sql, since, limit, _connection)
    }
  }
}
