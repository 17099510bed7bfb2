package com.example.data.db

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallRecordEntity

class CallDao_Impl(
  __db: RoomDatabase,
) : CallDao {
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  public override suspend fun setPersonalForNumber(phoneNumber: String, isPersonal: Boolean): Unit {
    // Both flags bind the same isPersonal value: marking a number personal also clears its custom
    // tab, while unmarking leaves the tab as it is. Every row with this number changes, and each
    // is set back to PENDING for web sync.
    val _sql: String = "UPDATE calls SET isPersonal = ?, customTab = CASE WHEN ? THEN '' ELSE customTab END, webSyncState = 'PENDING' WHERE phoneNumber = ?"
    // Room opens a writable connection (isReadOnly = false) and runs the block in a transaction
    // (inTransaction = true), so the update commits or rolls back as a whole.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding or stepping throws.
      try {
        // Placeholders are 1-based and must follow their order in _sql.
        var _argIndex: Int = 1
        val _tmp: Int = if (isPersonal) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        val _tmp_1: Int = if (isPersonal) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, phoneNumber)
        // A single step runs the UPDATE. Matching no rows is a silent no-op, since no count is
        // returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPersonalForCall(id: Long, isPersonal: Boolean): Unit {
    // This per-call variant leaves customTab untouched, unlike setPersonalForNumber.
    val _sql: String = "UPDATE calls SET isPersonal = ?, webSyncState = 'PENDING' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (isPersonal) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setLeadTemperature(id: Long, temperature: String): Unit {
    // A temperature set here counts as manual. It also takes the call out of personal and clears
    // its custom tab.
    val _sql: String = "UPDATE calls SET leadTemperature = ?, isTemperatureManual = 1, isPersonal = 0, customTab = '', webSyncState = 'PENDING' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, temperature)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setCustomTab(id: Long, tab: String): Unit {
    // The tab is bound twice: a non-empty tab clears isPersonal, while an empty tab only clears
    // customTab and keeps isPersonal.
    val _sql: String = "UPDATE calls SET customTab = ?, isPersonal = CASE WHEN ? != '' THEN 0 ELSE isPersonal END, webSyncState = 'PENDING' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tab)
        _argIndex = 2
        _stmt.bindText(_argIndex, tab)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearCustomTab(tab: String): Unit {
    // Every row holding this tab loses it and is marked PENDING. Passing '' matches rows that
    // already have no tab, and they are still marked PENDING.
    val _sql: String = "UPDATE calls SET customTab = '', webSyncState = 'PENDING' WHERE customTab = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tab)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setLeadTemperatureForNumber(phoneNumber: String, temperature: String): Unit {
    // This has the same effect as setLeadTemperature, applied to every call from this number.
    val _sql: String = "UPDATE calls SET leadTemperature = ?, isTemperatureManual = 1, isPersonal = 0, customTab = '', webSyncState = 'PENDING' WHERE phoneNumber = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, temperature)
        _argIndex = 2
        _stmt.bindText(_argIndex, phoneNumber)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setCustomTabForNumber(phoneNumber: String, tab: String): Unit {
    // This has the same tab and isPersonal rules as setCustomTab, applied to every call from this
    // number.
    val _sql: String = "UPDATE calls SET customTab = ?, isPersonal = CASE WHEN ? != '' THEN 0 ELSE isPersonal END, webSyncState = 'PENDING' WHERE phoneNumber = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tab)
        _argIndex = 2
        _stmt.bindText(_argIndex, tab)
        _argIndex = 3
        _stmt.bindText(_argIndex, phoneNumber)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCallById(id: Long): Unit {
    // Deleting a row does not touch webSyncState.
    val _sql: String = "DELETE FROM calls WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setCallerNameForNumber(phoneNumber: String, name: String): Unit {
    // The callerName != ? guard skips rows that already hold this name, so they are not marked
    // PENDING again. name is bound to both placeholders.
    val _sql: String = "UPDATE calls SET callerName = ?, webSyncState = 'PENDING' WHERE phoneNumber = ? AND callerName != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, phoneNumber)
        _argIndex = 3
        _stmt.bindText(_argIndex, name)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Query body for getSyncedCallsAwaitingRecording: binds since and limit, then maps every row.
  private fun querySyncedCallsAwaitingRecording(
    _sql: String,
    since: Long,
    limit: Int,
    _connection: SQLiteConnection,
  ): List<CallRecordEntity> {
    // _sql must have since at placeholder 1 and limit at placeholder 2.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, since)
      _argIndex = 2
      // limit is widened to Long because SQLite binds integers as 64-bit.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Column positions are resolved once, before the loop. A column missing from the result set
      // throws here, before any row is read.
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
      // No matching rows gives an empty list, never null.
      val _result: MutableList<CallRecordEntity> = mutableListOf()
      while (_stmt.step()) {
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
        // Stored as a 64-bit integer and narrowed to Int. A value above Int.MAX_VALUE would wrap.
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
        val _tmpRecordingUri: String?
        if (_stmt.isNull(_columnIndexOfRecordingUri)) {
          _tmpRecordingUri = null
        } else {
          _tmpRecordingUri = _stmt.getText(_columnIndexOfRecordingUri)
        }
        val _tmpIsVoiceSummary: Boolean
        // Booleans are stored as integers: any non-zero value reads as true.
        _tmpIsVoiceSummary = _stmt.getLong(_columnIndexOfIsVoiceSummary).toInt() != 0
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
        _tmpIsTemperatureManual = _stmt.getLong(_columnIndexOfIsTemperatureManual).toInt() != 0
        val _tmpMeetingDate: String
        _tmpMeetingDate = _stmt.getText(_columnIndexOfMeetingDate)
        val _tmpNextFollowUpDate: String
        _tmpNextFollowUpDate = _stmt.getText(_columnIndexOfNextFollowUpDate)
        val _tmpActionItemsJson: String
        _tmpActionItemsJson = _stmt.getText(_columnIndexOfActionItemsJson)
        val _tmpWhatsappReply: String
        _tmpWhatsappReply = _stmt.getText(_columnIndexOfWhatsappReply)
        val _tmpIsAnalyzed: Boolean
        _tmpIsAnalyzed = _stmt.getLong(_columnIndexOfIsAnalyzed).toInt() != 0
        val _tmpIsAnalysisFailed: Boolean
        _tmpIsAnalysisFailed = _stmt.getLong(_columnIndexOfIsAnalysisFailed).toInt() != 0
        val _tmpFailureReason: String
        _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
        val _tmpAnalyzedAt: Long
        _tmpAnalyzedAt = _stmt.getLong(_columnIndexOfAnalyzedAt)
        val _tmpIsPersonal: Boolean
        _tmpIsPersonal = _stmt.getLong(_columnIndexOfIsPersonal).toInt() != 0
        val _tmpCustomTab: String
        _tmpCustomTab = _stmt.getText(_columnIndexOfCustomTab)
        val _tmpWebSyncState: String
        _tmpWebSyncState = _stmt.getText(_columnIndexOfWebSyncState)
        val _tmpWebSyncedAt: Long
        _tmpWebSyncedAt = _stmt.getLong(_columnIndexOfWebSyncedAt)
        val _tmpWebRejectReason: String
        _tmpWebRejectReason = _stmt.getText(_columnIndexOfWebRejectReason)
        val _tmpIsRecordingUploaded: Boolean
        _tmpIsRecordingUploaded = _stmt.getLong(_columnIndexOfIsRecordingUploaded).toInt() != 0
        // The arguments are positional, so their order must match the CallRecordEntity constructor
        // exactly.
        val _item: CallRecordEntity = CallRecordEntity(
          _tmpId,
          _tmpCallerName,
          _tmpCallerCompany,
          _tmpPhoneNumber,
          _tmpCallType,
          _tmpTimestamp,
          _tmpDurationSeconds,
          _tmpRecordingUri,
          _tmpIsVoiceSummary,
          _tmpSummary,
          _tmpClientName,
          _tmpRequirement,
          _tmpProductService,
          _tmpQuantity,
          _tmpBudget,
          _tmpLocation,
          _tmpTimeline,
          _tmpLeadTemperature,
          _tmpIsTemperatureManual,
          _tmpMeetingDate,
          _tmpNextFollowUpDate,
          _tmpActionItemsJson,
          _tmpWhatsappReply,
          _tmpIsAnalyzed,
          _tmpIsAnalysisFailed,
          _tmpFailureReason,
          _tmpAnalyzedAt,
          _tmpIsPersonal,
          _tmpCustomTab,
          _tmpWebSyncState,
          _tmpWebSyncedAt,
          _tmpWebRejectReason,
          _tmpIsRecordingUploaded,
        )
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed even if a column lookup or row read throws.
      _stmt.close()
    }
  }
}
