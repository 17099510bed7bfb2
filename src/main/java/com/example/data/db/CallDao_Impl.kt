package com.example.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.CallRecordEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION",
    "REDUNDANT_PROJECTION", "REMOVAL")
/**
 * Implements CallDao against the `calls` table of the given RoomDatabase. The statement adapters
 * are built once here and reused by every call.
 */
public class CallDao_Impl(
  __db: RoomDatabase,
) : CallDao {
  private val __db: RoomDatabase

  private val insertAdapter: EntityInsertAdapter<CallRecordEntity>

  private val deleteAdapter: EntityDeleteOrUpdateAdapter<CallRecordEntity>

  private val updateAdapter: EntityDeleteOrUpdateAdapter<CallRecordEntity>
  init {
    this.__db = __db
    insertAdapter = object : EntityInsertAdapter<CallRecordEntity>() {
      // INSERT OR IGNORE skips a row that hits a uniqueness or primary-key conflict instead of
      // failing, so an existing call is never overwritten by an insert. The column list and the 33
      // placeholders must stay in the same order as the bind indexes below.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `calls` (`id`,`callerName`,`callerCompany`,`phoneNumber`,`callType`,`timestamp`,`durationSeconds`,`recordingUri`,`isVoiceSummary`,`summary`,`clientName`,`requirement`,`productService`,`quantity`,`budget`,`location`,`timeline`,`leadTemperature`,`isTemperatureManual`,`meetingDate`,`nextFollowUpDate`,`actionItemsJson`,`whatsappReply`,`isAnalyzed`,`isAnalysisFailed`,`failureReason`,`analyzedAt`,`isPersonal`,`customTab`,`webSyncState`,`webSyncedAt`,`webRejectReason`,`isRecordingUploaded`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and match the column order in createQuery. Adding or moving a
      // column means shifting every later index here and in the update adapter.
      protected override fun bind(statement: SQLiteStatement, entity: CallRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.callerName)
        statement.bindText(3, entity.callerCompany)
        statement.bindText(4, entity.phoneNumber)
        statement.bindText(5, entity.callType)
        statement.bindLong(6, entity.timestamp)
        statement.bindLong(7, entity.durationSeconds.toLong())
        // recordingUri is the only nullable field, so it is the only one that can bind NULL. All
        // other text fields must be non-null strings.
        val _tmpRecordingUri: String? = entity.recordingUri
        if (_tmpRecordingUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRecordingUri)
        }
        // Booleans are stored as 1 or 0. The readers treat any non-zero value as true.
        val _tmp: Int = if (entity.isVoiceSummary) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.summary)
        statement.bindText(11, entity.clientName)
        statement.bindText(12, entity.requirement)
        statement.bindText(13, entity.productService)
        statement.bindText(14, entity.quantity)
        statement.bindText(15, entity.budget)
        statement.bindText(16, entity.location)
        statement.bindText(17, entity.timeline)
        statement.bindText(18, entity.leadTemperature)
        val _tmp_1: Int = if (entity.isTemperatureManual) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        statement.bindText(20, entity.meetingDate)
        statement.bindText(21, entity.nextFollowUpDate)
        statement.bindText(22, entity.actionItemsJson)
        statement.bindText(23, entity.whatsappReply)
        val _tmp_2: Int = if (entity.isAnalyzed) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isAnalysisFailed) 1 else 0
        statement.bindLong(25, _tmp_3.toLong())
        statement.bindText(26, entity.failureReason)
        statement.bindLong(27, entity.analyzedAt)
        val _tmp_4: Int = if (entity.isPersonal) 1 else 0
        statement.bindLong(28, _tmp_4.toLong())
        statement.bindText(29, entity.customTab)
        statement.bindText(30, entity.webSyncState)
        statement.bindLong(31, entity.webSyncedAt)
        statement.bindText(32, entity.webRejectReason)
        val _tmp_5: Int = if (entity.isRecordingUploaded) 1 else 0
        statement.bindLong(33, _tmp_5.toLong())
      }
    }
    deleteAdapter = object : EntityDeleteOrUpdateAdapter<CallRecordEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `calls` WHERE `id` = ?"

      // Only the id is bound. If no row has that id, the delete changes nothing and does not fail.
      protected override fun bind(statement: SQLiteStatement, entity: CallRecordEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    updateAdapter = object : EntityDeleteOrUpdateAdapter<CallRecordEntity>() {
      // The SET list writes `id` from the same entity.id that the WHERE clause matches, so an
      // update never moves a row to a new key. OR ABORT makes a constraint violation undo this
      // statement and throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `calls` SET `id` = ?,`callerName` = ?,`callerCompany` = ?,`phoneNumber` = ?,`callType` = ?,`timestamp` = ?,`durationSeconds` = ?,`recordingUri` = ?,`isVoiceSummary` = ?,`summary` = ?,`clientName` = ?,`requirement` = ?,`productService` = ?,`quantity` = ?,`budget` = ?,`location` = ?,`timeline` = ?,`leadTemperature` = ?,`isTemperatureManual` = ?,`meetingDate` = ?,`nextFollowUpDate` = ?,`actionItemsJson` = ?,`whatsappReply` = ?,`isAnalyzed` = ?,`isAnalysisFailed` = ?,`failureReason` = ?,`analyzedAt` = ?,`isPersonal` = ?,`customTab` = ?,`webSyncState` = ?,`webSyncedAt` = ?,`webRejectReason` = ?,`isRecordingUploaded` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallRecordEntity) {
        // Indexes 1 to 33 mirror the insert binding. Index 34 is the WHERE id, and it must stay
        // last to match the final placeholder.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.callerName)
        statement.bindText(3, entity.callerCompany)
        statement.bindText(4, entity.phoneNumber)
        statement.bindText(5, entity.callType)
        statement.bindLong(6, entity.timestamp)
        statement.bindLong(7, entity.durationSeconds.toLong())
        val _tmpRecordingUri: String? = entity.recordingUri
        if (_tmpRecordingUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRecordingUri)
        }
        val _tmp: Int = if (entity.isVoiceSummary) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.summary)
        statement.bindText(11, entity.clientName)
        statement.bindText(12, entity.requirement)
        statement.bindText(13, entity.productService)
        statement.bindText(14, entity.quantity)
        statement.bindText(15, entity.budget)
        statement.bindText(16, entity.location)
        statement.bindText(17, entity.timeline)
        statement.bindText(18, entity.leadTemperature)
        val _tmp_1: Int = if (entity.isTemperatureManual) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        statement.bindText(20, entity.meetingDate)
        statement.bindText(21, entity.nextFollowUpDate)
        statement.bindText(22, entity.actionItemsJson)
        statement.bindText(23, entity.whatsappReply)
        val _tmp_2: Int = if (entity.isAnalyzed) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isAnalysisFailed) 1 else 0
        statement.bindLong(25, _tmp_3.toLong())
        statement.bindText(26, entity.failureReason)
        statement.bindLong(27, entity.analyzedAt)
        val _tmp_4: Int = if (entity.isPersonal) 1 else 0
        statement.bindLong(28, _tmp_4.toLong())
        statement.bindText(29, entity.customTab)
        statement.bindText(30, entity.webSyncState)
        statement.bindLong(31, entity.webSyncedAt)
        statement.bindText(32, entity.webRejectReason)
        val _tmp_5: Int = if (entity.isRecordingUploaded) 1 else 0
        statement.bindLong(33, _tmp_5.toLong())
        // A call whose id has no stored row updates zero rows and raises no error.
        statement.bindLong(34, entity.id)
      }
    }
  }

  /**
   * Runs as a writable transaction (read-only false, in-transaction true). Because of INSERT OR
   * IGNORE, a row skipped on conflict returns -1 instead of a new row id.
   */
  public override suspend fun insertCall(call: CallRecordEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    return@performSuspending insertAdapter.insertAndReturnId(_connection, call)
  }

  /**
   * The whole list is inserted in one transaction. Conflicting rows are skipped individually
   * rather than aborting the batch, and an empty list writes nothing.
   */
  public override suspend fun insertAll(calls: List<CallRecordEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    insertAdapter.insert(_connection, calls)
  }

  /**
   * Matches only on id, so the other fields of the passed entity may be stale.
   */
  public override suspend fun deleteCall(call: CallRecordEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    deleteAdapter.handle(_connection, call)
  }

  /**
   * Every column is overwritten with the entity's values, so partial updates need a fully loaded
   * entity.
   */
  public override suspend fun updateCall(call: CallRecordEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    updateAdapter.handle(_connection, call)
  }

  /**
   * Emits a fresh list every time the `calls` table changes.
   */
  public override fun tabCallCounts(): Flow<List<TabCount>> {
    val _sql: String =
        "SELECT customTab AS tab, COUNT(*) AS n FROM calls WHERE customTab != '' GROUP BY customTab"
    // The Flow watches only `calls`. A write to any other table does not re-run this query.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if reading a row throws.
      try {
        // Indexes are fixed by the SELECT order (tab first, n second) rather than looked up by
        // name.
        val _columnIndexOfTab: Int = 0
        val _columnIndexOfN: Int = 1
        val _result: MutableList<TabCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: TabCount
          val _tmpTab: String
          _tmpTab = _stmt.getText(_columnIndexOfTab)
          val _tmpN: Int
          // COUNT(*) is read as a Long and narrowed to Int. Counts above Int.MAX_VALUE would wrap.
          _tmpN = _stmt.getLong(_columnIndexOfN).toInt()
          _item = TabCount(_tmpTab,_tmpN)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllCalls(): Flow<List<CallRecordEntity>> {
    // Newest first by timestamp. Rows with equal timestamps come back in no guaranteed order.
    val _sql: String = "SELECT * FROM calls ORDER BY timestamp DESC"
    // Re-queries and emits the full list on every change to `calls`. There are no partial updates.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With SELECT * the column positions depend on the table layout, so each index is resolved
        // by name. A missing column throws here, before any row is read.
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
        // An empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: CallRecordEntity
          val _tmpId: Long
          // The read order does not matter for correctness because every read goes through a named
          // index. Only the constructor argument order must match CallRecordEntity.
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
          // Stored as a 64-bit integer and narrowed to Int. A value outside Int range wraps.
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
          // Any non-zero stored value counts as true, not only 1.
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
          // Arguments are positional and must follow the CallRecordEntity constructor order
          // exactly. A swap between two String fields would compile but silently mix up data.
          _item = CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed on both normal and exceptional exit, so a failed mapping does not leak the
        // statement.
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only rows whose isPersonal is stored as exactly 0, which is what the adapters write for
   * false. Any other value is excluded.
   */
  public override fun getNonPersonalCalls(): Flow<List<CallRecordEntity>> {
    // Uses the same newest-first ordering and the same full-row mapping as getAllCalls.
    val _sql: String = "SELECT * FROM calls WHERE isPersonal = 0 ORDER BY timestamp DESC"
    // Also re-emits on any change to `calls`, including changes to personal rows that this query
    // filters out.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Resolved by name for the same reason as in getAllCalls. A schema change that drops a
        // column fails here at query time.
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
          // Positional order must match the CallRecordEntity constructor, the same as in
          // getAllCalls.
          _item = CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field binds and reads through the built-in long, text and null
     * accessors, with no type converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
