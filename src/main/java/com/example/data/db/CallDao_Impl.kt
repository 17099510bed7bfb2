/*
 * Implements CallDao over one SQLite table, `calls`, turning each CallRecordEntity into 33 bound
 * columns on write and back into an entity on read. Writes go through three adapters built once in
 * init (insert-or-ignore, delete by id, full-row update by id) or through UPDATE and DELETE
 * statements written out per method, each run by performSuspending as a write inside a
 * transaction. One-shot reads run read-only without a transaction, while the Flow-returning reads
 * use createFlow on the "calls" table, so any change to that table re-runs the query and emits a
 * new result. All row mapping is positional: column indexes are looked up by name once per query
 * and values are passed to the CallRecordEntity constructor in parameter order, so entity
 * parameter order, the INSERT/UPDATE column lists and the bind indexes must change together. Most
 * edits made through the setter methods also reset webSyncState to 'PENDING', which is the state
 * the pending-sync queries and counters select on.
 */
package com.example.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.example.data.model.CallRecordEntity
import com.example.data.model.NumberClassification

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * These suppressions only silence compiler warnings for the whole class; removing them changes
 * warnings, not behavior.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION",
    "REDUNDANT_PROJECTION", "REMOVAL")
/**
 * Needs the RoomDatabase that owns the `calls` table; after init the instance holds no mutable
 * state, and every method borrows a connection from that database only for the length of one call.
 */
public class CallDao_Impl(
  __db: RoomDatabase,
) : CallDao {
  /**
   * Every method hands this database to performSuspending, performInTransactionSuspending or
   * createFlow, which choose a read-only or writable connection and whether a transaction wraps
   * the work.
   */
  private val __db: RoomDatabase

  /**
   * Shared by insertCall and insertAll, so both get the same INSERT OR IGNORE behavior: a row that
   * breaks a constraint, such as an id already in the table, is skipped without an error and
   * without replacing the stored row.
   */
  private val insertAdapter: EntityInsertAdapter<CallRecordEntity>

  /**
   * Used only by deleteCall; it reads nothing from the entity except its id.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<CallRecordEntity>

  /**
   * Used only by updateCall; it rewrites every column of the row whose id matches the entity, so
   * any field left at a default value in the entity overwrites what was stored.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<CallRecordEntity>
  /**
   * Each adapter is an anonymous subclass that supplies only its SQL text and a bind function; the
   * adapter base class prepares the statement on the connection it is given, calls bind, and steps
   * it.
   */
  init {
    this.__db = __db
    insertAdapter = object : EntityInsertAdapter<CallRecordEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite assign the next rowid; any
      // other id is inserted as given. Example: an entity with id 0 is stored under a new id such
      // as 58, while an entity with id 12 is stored as 12, or skipped by OR IGNORE if row 12
      // already exists.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `calls` (`id`,`callerName`,`callerCompany`,`phoneNumber`,`callType`,`timestamp`,`durationSeconds`,`recordingUri`,`isVoiceSummary`,`summary`,`clientName`,`requirement`,`productService`,`quantity`,`budget`,`location`,`timeline`,`leadTemperature`,`isTemperatureManual`,`meetingDate`,`nextFollowUpDate`,`actionItemsJson`,`whatsappReply`,`isAnalyzed`,`isAnalysisFailed`,`failureReason`,`analyzedAt`,`isPersonal`,`customTab`,`webSyncState`,`webSyncedAt`,`webRejectReason`,`isRecordingUploaded`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes run from 1 to 33 in exactly the order of the column list above; inserting,
      // removing or reordering a column means renumbering every later bind here and in the update
      // adapter.
      protected override fun bind(statement: SQLiteStatement, entity: CallRecordEntity) {
        // Bound as a plain Long; the SQL, not this code, maps 0 to NULL.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.callerName)
        statement.bindText(3, entity.callerCompany)
        statement.bindText(4, entity.phoneNumber)
        statement.bindText(5, entity.callType)
        statement.bindLong(6, entity.timestamp)
        // The Int duration is widened to Long because SQLite integers are bound through bindLong;
        // no value is lost in this direction.
        statement.bindLong(7, entity.durationSeconds.toLong())
        // recordingUri is the only nullable field, so it alone needs an explicit bindNull branch;
        // every other text field is bound with bindText, which takes a non-null String, so those
        // entity fields can never be stored as NULL by this adapter.
        val _tmpRecordingUri: String? = entity.recordingUri
        if (_tmpRecordingUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRecordingUri)
        }
        // Booleans are stored as the integers 1 and 0; the readers below turn any non-zero value
        // back into true.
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
        // Same 1/0 encoding as isVoiceSummary; getClassifiedNumbers later filters on this column
        // being exactly 1.
        val _tmp_1: Int = if (entity.isTemperatureManual) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        statement.bindText(20, entity.meetingDate)
        statement.bindText(21, entity.nextFollowUpDate)
        statement.bindText(22, entity.actionItemsJson)
        statement.bindText(23, entity.whatsappReply)
        // isAnalyzed and isAnalysisFailed are two separate flags, and getUnanalyzedEligibleCalls
        // requires both to be 0.
        val _tmp_2: Int = if (entity.isAnalyzed) 1 else 0
        statement.bindLong(24, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isAnalysisFailed) 1 else 0
        statement.bindLong(25, _tmp_3.toLong())
        statement.bindText(26, entity.failureReason)
        // analyzedAt is written as given; nothing in this class fills it in automatically.
        statement.bindLong(27, entity.analyzedAt)
        val _tmp_4: Int = if (entity.isPersonal) 1 else 0
        statement.bindLong(28, _tmp_4.toLong())
        statement.bindText(29, entity.customTab)
        // webSyncState is free text; the queries below compare it with the literals 'SYNCED',
        // 'REJECTED' and 'PENDING', so a new state value must be spelled the same way in the SQL.
        statement.bindText(30, entity.webSyncState)
        statement.bindLong(31, entity.webSyncedAt)
        statement.bindText(32, entity.webRejectReason)
        // The last of the 33 values; it must stay in step with the 33rd column in the INSERT list.
        val _tmp_5: Int = if (entity.isRecordingUploaded) 1 else 0
        statement.bindLong(33, _tmp_5.toLong())
      }
    }
    // A delete that matches nothing, for example an entity whose id was never inserted, affects
    // zero rows and raises no error.
    deleteAdapter = object : EntityDeleteOrUpdateAdapter<CallRecordEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `calls` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallRecordEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // UPDATE OR ABORT stops the statement and undoes its own changes if a constraint fails, and
    // the failure surfaces as an exception from updateCall.
    updateAdapter = object : EntityDeleteOrUpdateAdapter<CallRecordEntity>() {
      // The SET list repeats the insert's 33 columns, including id, and adds a 34th parameter for
      // the WHERE clause; a row with no matching id is left alone and no error is raised.
      protected override fun createQuery(): String = "UPDATE OR ABORT `calls` SET `id` = ?,`callerName` = ?,`callerCompany` = ?,`phoneNumber` = ?,`callType` = ?,`timestamp` = ?,`durationSeconds` = ?,`recordingUri` = ?,`isVoiceSummary` = ?,`summary` = ?,`clientName` = ?,`requirement` = ?,`productService` = ?,`quantity` = ?,`budget` = ?,`location` = ?,`timeline` = ?,`leadTemperature` = ?,`isTemperatureManual` = ?,`meetingDate` = ?,`nextFollowUpDate` = ?,`actionItemsJson` = ?,`whatsappReply` = ?,`isAnalyzed` = ?,`isAnalysisFailed` = ?,`failureReason` = ?,`analyzedAt` = ?,`isPersonal` = ?,`customTab` = ?,`webSyncState` = ?,`webSyncedAt` = ?,`webRejectReason` = ?,`isRecordingUploaded` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallRecordEntity) {
        // Parameter 1 writes id back into the row, and parameter 34 selects the row; both come
        // from entity.id, so this path can never move a row to a different id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.callerName)
        statement.bindText(3, entity.callerCompany)
        statement.bindText(4, entity.phoneNumber)
        statement.bindText(5, entity.callType)
        statement.bindLong(6, entity.timestamp)
        // Same Int-to-Long widening as in the insert adapter.
        statement.bindLong(7, entity.durationSeconds.toLong())
        // Same null handling as the insert adapter: a null recordingUri clears any stored URI on
        // update.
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
        // The extra 34th binding feeds WHERE `id` = ?; dropping it would leave that parameter
        // unbound.
        statement.bindLong(34, entity.id)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) asks for a writable connection inside a transaction.
   * insertAndReturnId reports the new rowid, and Room reports -1 when OR IGNORE skipped the row.
   * Example: inserting an entity with id 0 returns a fresh id such as 58; inserting the same
   * entity again with id 58 returns -1.
   */
  public override suspend fun insertCall(call: CallRecordEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    return@performSuspending insertAdapter.insertAndReturnId(_connection, call)
  }

  /**
   * The whole list is written in one transaction, so either every non-conflicting row is stored
   * or, if an exception escapes, none are; rows that conflict are skipped one by one by OR IGNORE,
   * and an empty list writes nothing.
   */
  public override suspend fun insertAll(calls: List<CallRecordEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    insertAdapter.insert(_connection, calls)
  }

  /**
   * The interface's findCall-then-insert loop, run in one transaction for the page.
   */
  public override suspend fun importCallLogPage(calls: List<CallRecordEntity>, rowIds: List<String>): Int =
      performInTransactionSuspending(__db) {
    // Because performInTransactionSuspending wraps this call, an exception anywhere in the page
    // rolls back every row the page had already inserted, so a failed page leaves the table as it
    // was before the call; the Int it returns comes entirely from the interface body.
    super.importCallLogPage(calls, rowIds)
  }

  /**
   * The number of rows deleted that handle reports is dropped; callers learn nothing about whether
   * the id existed.
   */
  public override suspend fun deleteCall(call: CallRecordEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    deleteAdapter.handle(_connection, call)
  }

  /**
   * As with deleteCall, the affected-row count is discarded, so an update of a missing id is
   * silent.
   */
  public override suspend fun updateCall(call: CallRecordEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    updateAdapter.handle(_connection, call)
  }

  /**
   * Emits, for each non-empty tab name, how many calls carry it; calls with an empty tab are never
   * counted.
   */
  public override fun tabCallCounts(): Flow<List<TabCount>> {
    // The WHERE clause excludes '' and, because a comparison with NULL is never true, any NULL tab
    // as well. Example: tabs 'A', 'A', 'B', '' produce two entries, ('A', 2) and ('B', 1), in no
    // guaranteed order since there is no ORDER BY.
    val _sql: String =
        "SELECT customTab AS tab, COUNT(*) AS n FROM calls WHERE customTab != '' GROUP BY customTab"
    // createFlow runs the block now and again after every committed change to the `calls` table,
    // even changes to columns this query does not read, and emits each new list.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are fixed at 0 and 1 because the SELECT names exactly two columns in that order;
        // reordering the SELECT without changing these would swap the values.
        val _columnIndexOfTab: Int = 0
        val _columnIndexOfN: Int = 1
        val _result: MutableList<TabCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: TabCount
          val _tmpTab: String
          _tmpTab = _stmt.getText(_columnIndexOfTab)
          val _tmpN: Int
          // COUNT(*) comes back as a Long and is narrowed to Int for TabCount.
          _tmpN = _stmt.getLong(_columnIndexOfN).toInt()
          _item = TabCount(_tmpTab,_tmpN)
          _result.add(_item)
        }
        // An empty list, not null, is emitted when no call has a tab.
        _result
      } finally {
        // The statement is closed in finally so a failure while reading rows still releases it
        // before the exception leaves the flow.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every stored call, newest timestamp first; calls with equal timestamps come in an order
   * SQLite does not guarantee.
   */
  public override fun getAllCalls(): Flow<List<CallRecordEntity>> {
    // SELECT * returns columns in table order, which is why each index below is looked up by name
    // instead of assumed.
    val _sql: String = "SELECT * FROM calls ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each name is resolved once before the row loop, so the per-row work is only index reads;
        // a column missing from the result makes getColumnIndexOrThrow throw and the flow fail.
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
        // step() returns true while a row is available; for an empty table the loop never runs and
        // an empty list is emitted.
        while (_stmt.step()) {
          val _item: CallRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCallerName: String
          // getText yields a non-null String, which matches the non-null callerName parameter of
          // CallRecordEntity.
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
          // The stored duration is read as Long and narrowed with toInt, which keeps only the low
          // 32 bits of the value.
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          // The isNull check keeps a NULL URI as null instead of turning it into text, so callers
          // can tell a NULL from an empty string; several queries below treat both as "no
          // recording".
          val _tmpRecordingUri: String?
          if (_stmt.isNull(_columnIndexOfRecordingUri)) {
            _tmpRecordingUri = null
          } else {
            _tmpRecordingUri = _stmt.getText(_columnIndexOfRecordingUri)
          }
          val _tmpIsVoiceSummary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVoiceSummary).toInt()
          // Any non-zero integer reads as true, so a stored 2 would come back as true and be
          // written back as 1 on the next update.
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
          // Arguments are positional and follow CallRecordEntity's parameter order; two
          // neighbouring String arguments swapped here would compile and silently store the values
          // in the wrong fields on the next update.
          _item = CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        // The lambda's last expression is the emitted value.
        _result
      } finally {
        // Runs after the list is built or after any exception, so every emission prepares and
        // releases its own statement.
        _stmt.close()
      }
    }
  }

  /**
   * Like getAllCalls, but only rows whose isPersonal is stored as exactly 0 are returned.
   */
  public override fun getNonPersonalCalls(): Flow<List<CallRecordEntity>> {
    // isPersonal = 0 is an exact match, so a row holding any other integer is left out even though
    // the mapper below would read it as true only if non-zero.
    val _sql: String = "SELECT * FROM calls WHERE isPersonal = 0 ORDER BY timestamp DESC"
    // Also re-runs on every change to `calls`, so marking a call personal through
    // setPersonalForCall or setPersonalForNumber removes it from the next emission.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          // The remaining reads mirror getAllCalls column for column; any change to the mapping
          // must be made in every copy in this class.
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
          // Same positional constructor call as in getAllCalls; keep the two in step with the
          // entity.
          _item = CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both bounds are inclusive. Example: startTime 1000 and endTime 2000 return calls at 1000, 1500
   * and 2000 but not 2001; if startTime is greater than endTime no row qualifies and an empty list
   * is emitted.
   */
  public override fun getCallsBetween(startTime: Long, endTime: Long): Flow<List<CallRecordEntity>> {
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex is declared before try and reassigned between binds; the indexes 1 and 2 follow
      // the order of the two ? marks in the SQL.
      var _argIndex: Int = 1
      try {
        // Binding happens before the column lookup and the first step; the result columns do not
        // depend on the bound values.
        _stmt.bindLong(_argIndex, startTime)
        _argIndex = 2
        // endTime fills the second ?, the upper bound.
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
          // Same mapping as the other list queries; the bound parameters do not change the columns
          // read.
          _item =
              CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        // Emits a new list per change to `calls`, reflecting the same fixed startTime and endTime
        // captured by this call.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same rows as getCallsBetween minus personal calls; the query body lives in the
   * companion helper so the flow lambda only passes along the SQL, the range and the connection
   * createFlow supplies.
   */
  public override fun getNonPersonalCallsBetween(startTime: Long, endTime: Long): Flow<List<CallRecordEntity>> {
    // All three conditions must hold; the range bounds are inclusive as in getCallsBetween, and
    // isPersonal must be exactly 0.
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND timestamp <= ? AND isPersonal = 0 ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      getNonPersonalCallsBetweenLambda(_sql, startTime, endTime, _connection)
    }
  }

  // Runs the given query without arguments and maps every row to a CallRecordEntity.
  private fun getNonPersonalCallsLambda(_sql: String, _connection: SQLiteConnection): List<CallRecordEntity> {
    // Prepared on the connection the caller passes in; the caller owns that connection and any
    // transaction, while this function owns and closes only the statement.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Names are resolved against the SQL the caller passed, so that SQL must select every entity
      // column or getColumnIndexOrThrow throws.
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
        // Duration is narrowed to Int the same way as in every other mapper here.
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
        _item =
            CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
        _result.add(_item)
      }
      // Returning from inside try still runs the finally block, so the statement is closed before
      // the list reaches the caller.
      return _result
    } finally {
      _stmt.close()
    }
  }
  /**
   * A one-shot, read-only lookup with no transaction; it returns null when no row has this id.
   */
  override suspend fun getCallById(id: Long): CallRecordEntity? {
    // LIMIT 1 makes SQLite stop after the first match, so at most one row is ever read.
    val _sql: String = "SELECT * FROM calls WHERE id = ? LIMIT 1"
    // performSuspending(__db, true, false) marks the work read-only and outside a transaction,
    // unlike the write methods that pass false, true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // The column lookup runs even when no row matches, so a missing column throws before the
        // null case is reached.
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
        // Declared without a value; both branches below assign it exactly once.
        val _result: CallRecordEntity?
        if (_stmt.step()) {
          // Reads happen inline in constructor-argument order; the eighth argument is the nullable
          // recordingUri and the booleans use the same non-zero test as the loops above.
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
          // No row for this id yields null rather than an exception.
          _result = null
        }
        // The last expression of the block is what performSuspending returns to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getCallsBetween: same SQL and inclusive bounds, but it returns a
   * single snapshot instead of a Flow and does not react to later changes.
   */
  override suspend fun getCallsBetweenOnce(
    startTime: Long,
    endTime: Long,
  ): List<CallRecordEntity> {
    // The SQL text is identical to getCallsBetween, so both methods always select and order the
    // same rows for the same range.
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp DESC"
    // Read-only and outside a transaction; the helper below does all the statement work on this
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      getCallsBetweenOnceLambda(_sql, startTime, endTime, _connection)
    }
  }

  // Reads all calls whose timestamp lies in the bound range; the statement is always closed.
  internal fun getCallsBetweenOnceLambda(_sql: String, startTime: Long, endTime: Long, _connection: SQLiteConnection): List<CallRecordEntity> {
    // The statement is prepared from the SQL string the caller passes in, so this helper can serve
    // any query that has two Long parameters and selects every entity column.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // startTime fills parameter 1 and endTime parameter 2, matching the order of the ? marks in
      // the SQL the caller supplies.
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
      // A fresh list is built per call; an empty range gives an empty list, never null.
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
        _item =
            CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
        _result.add(_item)
      }
      // The list is returned from inside try; the finally block still closes the statement first.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up one call by exact phone number and exact timestamp, returning null if none matches.
   */
  public override suspend fun findCall(number: String, timestamp: Long): CallRecordEntity? {
    // The number is compared as text, so a different formatting of the same number, such as with
    // spaces, does not match, and a timestamp off by even 1 misses. If several rows share both
    // values, LIMIT 1 returns whichever SQLite reads first.
    val _sql: String = "SELECT * FROM calls WHERE phoneNumber = ? AND timestamp = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The number fills parameter 1 and the timestamp parameter 2, in the order the SQL names
        // them.
        _stmt.bindText(_argIndex, number)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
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
        // Assigned once in each branch below; the mapping is spelled out field by field like the
        // list queries, with the same conversions.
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
          // Same Int narrowing of the stored duration as elsewhere.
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
          // Same positional argument order as every other CallRecordEntity construction in this
          // class.
          _result =
              CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
        } else {
          // No call with this number and timestamp gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits calls that carry a next follow-up date, a meeting date, or both, newest first; the
   * mapping is delegated to the companion helper.
   */
  public override fun getFollowUpCalls(): Flow<List<CallRecordEntity>> {
    // Both date columns are text; a call is left out only when both are the empty string, and
    // since a comparison with NULL is never true, NULL dates would not qualify either.
    val _sql: String = "SELECT * FROM calls WHERE (nextFollowUpDate != '' OR meetingDate != '') ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      getFollowUpCallsLambda(_sql, _connection)
    }
  }

  /**
   * Returns up to limit calls that still need analysis, newest first, as a one-shot read-only
   * snapshot.
   */
  public override suspend fun getUnanalyzedEligibleCalls(limit: Int): List<CallRecordEntity> {
    // A call qualifies only if it is neither analyzed nor failed, not personal, has no tab, and
    // has a non-empty recordingUri. Example: with limit 5 and eight qualifying calls, the five
    // newest are returned; SQLite treats a negative LIMIT as no limit and LIMIT 0 as no rows.
    val _sql: String =
        "SELECT * FROM calls WHERE isAnalyzed = 0 AND isAnalysisFailed = 0 AND isPersonal = 0 AND customTab = '' AND recordingUri IS NOT NULL AND recordingUri != '' ORDER BY timestamp DESC LIMIT ?"
    // The limit is bound inside the companion helper, which receives it together with the SQL and
    // the connection.
    return performSuspending(__db, true, false) { _connection ->
      getUnanalyzedEligibleCallsLambda(_sql, limit, _connection)
    }
  }

  /**
   * Returns calls at or after sinceTimestamp that have no recording and are not voice summaries,
   * in no guaranteed order because the SQL has no ORDER BY.
   */
  public override suspend fun getCallsWithoutRecordingSince(sinceTimestamp: Long): List<CallRecordEntity> {
    // A missing recording is either NULL or the empty string; both count. Example: with
    // sinceTimestamp 500, a call at 500 with recordingUri '' qualifies, while a call at 499 or one
    // with isVoiceSummary = 1 does not.
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND (recordingUri IS NULL OR recordingUri = '') AND isVoiceSummary = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // sinceTimestamp is the only parameter; there is no upper bound on timestamp.
        _stmt.bindLong(_argIndex, sinceTimestamp)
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
        // The list keeps SQLite's row order, which callers should not rely on.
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
          _item = CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        // An empty list is returned when every recent call already has a recording.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The opposite of getCallsWithoutRecordingSince: calls at or after sinceTimestamp that do have a
   * recording which has not yet been marked uploaded, excluding voice summaries, in no guaranteed
   * order.
   */
  public override suspend fun getCallsWithUnsentRecordingSince(sinceTimestamp: Long): List<CallRecordEntity> {
    // isRecordingUploaded is set to 1 only by markRecordingUploaded and back to 0 by
    // resetWebSyncState, so a call stays in this result until one of those runs on it.
    val _sql: String = "SELECT * FROM calls WHERE timestamp >= ? AND recordingUri IS NOT NULL AND recordingUri != '' AND isRecordingUploaded = 0 AND isVoiceSummary = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // sinceTimestamp fills the only ? and, as in the other since-queries, the bound is
        // inclusive.
        _stmt.bindLong(_argIndex, sinceTimestamp)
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
        // Each matching row becomes one entity; there is no LIMIT, so the list grows with the
        // number of matching calls.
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
          _item = CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each distinct non-empty recording URI once, in no guaranteed order.
   */
  public override suspend fun getAllLinkedRecordingUris(): List<String> {
    // DISTINCT collapses calls that share one recording into a single entry, and the WHERE clause
    // keeps NULL and '' out, so every value read below is real text.
    val _sql: String = "SELECT DISTINCT recordingUri FROM calls WHERE recordingUri IS NOT NULL AND recordingUri != ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects one column, so index 0 is always the URI.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        // An empty list means no call has a recording linked.
        _result
      } finally {
        _stmt.close()
      }
    }
  }
  /**
   * Same loop as the public getAllLinkedRecordingUris, but the SQL and connection come from the
   * caller; only column 0 of each row is read, as text.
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
      // Returned from inside try; the finally block closes the statement first.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns each non-empty phone number once, in no guaranteed order.
   */
  override suspend fun getAllDistinctNumbers(): List<String> {
    // The empty-number filter keeps calls stored without a number out of the result.
    val _sql: String = "SELECT DISTINCT phoneNumber FROM calls WHERE phoneNumber != ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is the only selected column, the number itself.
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
   * Returns the largest stored timestamp, or null when the table holds no calls.
   */
  override suspend fun getNewestCallTimestamp(): Long? {
    // MAX over an empty table still yields one row whose value is NULL. Example: timestamps 100,
    // 250 and 180 give 250; no rows give NULL, which becomes null below.
    val _sql: String = "SELECT MAX(timestamp) FROM calls"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          // This isNull check is what turns the empty-table case into null instead of a number.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          // An aggregate without GROUP BY always yields one row, so this branch is only a fallback
          // that also yields null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each non-empty number whose call rows show no real contact name, in no guaranteed
   * order.
   */
  override suspend fun getNumbersWithoutContactName(unknown: String): List<String> {
    // A row counts as unnamed when callerName equals the caller-supplied unknown marker or equals
    // the phone number itself. Example: a call whose callerName is the same text as its
    // phoneNumber is included even if unknown is something else.
    val _sql: String =
        "SELECT DISTINCT phoneNumber FROM calls WHERE phoneNumber != '' AND (callerName = ? OR callerName = phoneNumber)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // unknown fills the single ?; the second condition compares two columns of the same row
        // and needs no parameter.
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
   * Counts every stored call with exactly this phone number text.
   */
  override suspend fun countCallsForNumber(phoneNumber: String): Int {
    // COUNT(*) with no matches still returns one row holding 0.
    val _sql: String = "SELECT COUNT(*) FROM calls WHERE phoneNumber = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The number is matched as text, so formatting differences produce a count of 0.
        _stmt.bindText(_argIndex, phoneNumber)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          // Fallback only; COUNT(*) always yields one row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one entry per phone number that has at least one call marked personal, tabbed or with
   * a manually set temperature.
   */
  override suspend fun getClassifiedNumbers(): List<NumberClassification> {
    // Only rows passing the WHERE take part, and SQLite takes the bare columns of a group from the
    // row holding MAX(timestamp). Example: a number with a tabbed call 'A' at 100 and a personal
    // call at 200 yields isPersonal true and the tab of the 200 row, while calls with none of the
    // three marks are ignored entirely.
    val _sql: String =
        "SELECT phoneNumber, isPersonal, customTab, leadTemperature, isTemperatureManual, MAX(timestamp) AS latest FROM calls WHERE phoneNumber != '' AND (isPersonal = 1 OR customTab != '' OR isTemperatureManual = 1) GROUP BY phoneNumber"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are fixed because the SELECT lists six columns in this order; latest is the
        // alias of MAX(timestamp) at position 5.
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
          // isPersonal and isTemperatureManual use the same non-zero test as the entity mappers.
          _tmp = _stmt.getLong(_cursorIndexOfIsPersonal).toInt()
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
          // latest is the newest timestamp among the qualifying rows of the number, not among all
          // its calls.
          _tmpLatest = _stmt.getLong(_cursorIndexOfLatest)
          // NumberClassification takes its six values positionally, in the SELECT order.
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
   * Counts all stored calls, personal ones included.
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
          // Fallback only; COUNT(*) always yields one row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit calls, newest first, whose webSyncState is neither 'SYNCED' nor
   * 'REJECTED'.
   */
  override suspend fun getCallsPendingWebSync(limit: Int): List<CallRecordEntity> {
    // Any other state qualifies, 'PENDING' included, and a state spelled differently, such as
    // 'synced', also counts as pending. Example: with limit 50 and 120 pending calls, the 50
    // newest come back and the rest wait for a later call.
    val _sql: String =
        "SELECT * FROM calls WHERE webSyncState != 'SYNCED' AND webSyncState != 'REJECTED' ORDER BY timestamp DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is widened to Long for binding; a negative value means no limit to SQLite and 0
        // returns nothing.
        _stmt.bindLong(_argIndex, limit.toLong())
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
        // The list keeps the newest-first order of the SQL.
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
   * Emits the number of calls getCallsPendingWebSync would select with no limit, re-counting after
   * every change to `calls`.
   */
  override fun countPendingWebSync(): Flow<Int> {
    // Same predicate as getCallsPendingWebSync, so this count can exceed one batch fetched with a
    // limit.
    val _sql: String =
        "SELECT COUNT(*) FROM calls WHERE webSyncState != 'SYNCED' AND webSyncState != 'REJECTED'"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          // COUNT(*) is narrowed to Int.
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
   * Emits how many calls sit in the 'REJECTED' state; a row leaves that state through
   * markWebSynced, resetWebSyncState, or any setter here that writes 'PENDING'.
   */
  override fun countRejectedByWeb(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM calls WHERE webSyncState = 'REJECTED'"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          // Recomputed on each change to `calls`; the else branch below is a fallback for a query
          // that always returns one row.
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
   * Returns up to limit calls, newest first, that are synced, not personal, have a non-empty
   * recording not yet marked uploaded, and are at or after since.
   */
  override suspend fun getSyncedCallsAwaitingRecording(since: Long, limit: Int): List<CallRecordEntity>
      {
    // The order of the two ? marks is the timestamp bound first and LIMIT second, which is the
    // order the helper binds since and limit.
    val _sql: String =
        "SELECT * FROM calls WHERE webSyncState = 'SYNCED' AND isPersonal = 0 AND isRecordingUploaded = 0 AND recordingUri IS NOT NULL AND recordingUri != '' AND timestamp >= ? ORDER BY timestamp DESC LIMIT ?"
    // Read-only and outside a transaction; the query body lives in
    // querySyncedCallsAwaitingRecording.
    return performSuspending(__db, true, false) { _connection ->
      querySyncedCallsAwaitingRecording(_sql, since, limit, _connection)
    }
  }

  /**
   * Marks or unmarks every call with this phone number as personal and flags each of them for sync
   * again.
   */
  public override suspend fun setPersonalForNumber(phoneNumber: String, isPersonal: Boolean): Unit {
    // The CASE uses the same flag as isPersonal: when it is 1 the tab is cleared, when it is 0 the
    // tab is kept. Example: marking a number personal turns its tab 'A' into '' on every call;
    // unmarking later does not restore 'A'.
    val _sql: String = "UPDATE calls SET isPersonal = ?, customTab = CASE WHEN ? THEN '' ELSE customTab END, webSyncState = 'PENDING' WHERE phoneNumber = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first ? sets isPersonal.
        val _tmp: Int = if (isPersonal) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // The flag is bound a second time because every ? is its own parameter; this one drives
        // the CASE.
        val _tmp_1: Int = if (isPersonal) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3
        // The number fills the WHERE parameter; a number with no calls updates nothing and raises
        // no error.
        _stmt.bindText(_argIndex, phoneNumber)
        // A single step runs the UPDATE; it returns no rows, and the count of changed rows is not
        // read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes one call only, by id, and flags it for sync again.
   */
  public override suspend fun setPersonalForCall(id: Long, isPersonal: Boolean): Unit {
    // Unlike setPersonalForNumber, customTab is left as it was, so this call keeps its tab
    // whatever the flag.
    val _sql: String = "UPDATE calls SET isPersonal = ?, webSyncState = 'PENDING' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // isPersonal fills parameter 1 and the id parameter 2.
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

  /**
   * Sets a manual lead temperature on one call and, in the same statement, clears its personal
   * flag and tab.
   */
  public override suspend fun setLeadTemperature(id: Long, temperature: String): Unit {
    // isTemperatureManual = 1 is what lets getClassifiedNumbers pick this call up, and isPersonal
    // = 0 with customTab = '' means the call also leaves getNonPersonal exclusions and any tab
    // count.
    val _sql: String = "UPDATE calls SET leadTemperature = ?, isTemperatureManual = 1, isPersonal = 0, customTab = '', webSyncState = 'PENDING' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // temperature fills parameter 1 and id parameter 2.
        _stmt.bindText(_argIndex, temperature)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts one call into a tab, or takes it out with '', and flags it for sync again.
   */
  public override suspend fun setCustomTab(id: Long, tab: String): Unit {
    // A non-empty tab forces isPersonal to 0; an empty tab leaves isPersonal unchanged. Example:
    // tab 'A' on a personal call makes it non-personal, while '' only clears the tab.
    val _sql: String = "UPDATE calls SET customTab = ?, isPersonal = CASE WHEN ? != '' THEN 0 ELSE isPersonal END, webSyncState = 'PENDING' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // tab fills parameter 1, the new value of customTab.
        _stmt.bindText(_argIndex, tab)
        _argIndex = 2
        // tab is bound again for the CASE because each ? is a separate parameter.
        _stmt.bindText(_argIndex, tab)
        _argIndex = 3
        // id fills parameter 3.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one tab name from every call that carries it and flags those calls for sync;
   * isPersonal is not touched.
   */
  public override suspend fun clearCustomTab(tab: String): Unit {
    // Passing '' matches every call that already has no tab, so all of them would be set to
    // 'PENDING'.
    val _sql: String = "UPDATE calls SET customTab = '', webSyncState = 'PENDING' WHERE customTab = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // tab fills the single WHERE parameter.
        _stmt.bindText(_argIndex, tab)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Number-wide version of setLeadTemperature: every call with this phone number gets the
   * temperature, the manual flag, no personal flag and no tab.
   */
  public override suspend fun setLeadTemperatureForNumber(phoneNumber: String, temperature: String): Unit {
    val _sql: String = "UPDATE calls SET leadTemperature = ?, isTemperatureManual = 1, isPersonal = 0, customTab = '', webSyncState = 'PENDING' WHERE phoneNumber = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // temperature fills parameter 1 and the phone number parameter 2.
        _stmt.bindText(_argIndex, temperature)
        _argIndex = 2
        _stmt.bindText(_argIndex, phoneNumber)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Number-wide version of setCustomTab with the same CASE rule: a non-empty tab clears isPersonal
   * on every call of the number, an empty tab leaves it.
   */
  public override suspend fun setCustomTabForNumber(phoneNumber: String, tab: String): Unit {
    val _sql: String = "UPDATE calls SET customTab = ?, isPersonal = CASE WHEN ? != '' THEN 0 ELSE isPersonal END, webSyncState = 'PENDING' WHERE phoneNumber = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // tab is bound twice, once for the SET value and once for the CASE test.
        _stmt.bindText(_argIndex, tab)
        _argIndex = 2
        _stmt.bindText(_argIndex, tab)
        _argIndex = 3
        // phoneNumber fills parameter 3; numbers are matched as exact text.
        _stmt.bindText(_argIndex, phoneNumber)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most the one row with this id; a missing id affects nothing and raises no error.
   */
  public override suspend fun deleteCallById(id: Long): Unit {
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

  /**
   * Renames every call of this number and flags only the renamed calls for sync.
   */
  public override suspend fun setCallerNameForNumber(phoneNumber: String, name: String): Unit {
    // callerName != ? skips rows that already carry the name, so they keep their current
    // webSyncState. Example: of three calls for a number, two named 'Bob' and one unnamed,
    // renaming to 'Bob' changes only the unnamed call.
    val _sql: String = "UPDATE calls SET callerName = ?, webSyncState = 'PENDING' WHERE phoneNumber = ? AND callerName != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, phoneNumber)
        _argIndex = 3
        // name is bound a third time for the != test; the three parameters are name, number, name.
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
    // Prepared on the connection performSuspending supplies; this helper closes only the
    // statement.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // since fills the timestamp lower bound, parameter 1.
      _stmt.bindLong(_argIndex, since)
      _argIndex = 2
      // limit is widened to Long and fills the LIMIT, parameter 2.
      _stmt.bindLong(_argIndex, limit.toLong())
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
        // Booleans in this helper are read in one expression each, with the same non-zero test
        // used by the other mappers.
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
        // Same non-zero test for the manual-temperature flag.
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
        // isRecordingUploaded is always 0 for rows this SQL selects, since the WHERE clause
        // requires it.
        _tmpIsRecordingUploaded = _stmt.getLong(_columnIndexOfIsRecordingUploaded).toInt() != 0
        // Named order does not apply here; the arguments are positional and follow
        // CallRecordEntity's parameter order like every other constructor call in the class.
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
      // The list keeps the newest-first order from the SQL and holds at most limit rows.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks the given calls synced at time now and clears their reject reason in one statement.
   */
  public override suspend fun markWebSynced(ids: List<Long>, now: Long) {
    // The SQL is built per call because the number of ? marks in the IN list depends on ids.size.
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE calls SET webSyncState = 'SYNCED', webSyncedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", webRejectReason = '' WHERE id IN (")
    val _inputSize = ids.size
    // Appends one ? per id, separated by commas. Example: ids 5, 9 and 12 give WHERE id IN
    // (?,?,?), with now as parameter 1 and the ids as parameters 2 to 4; an empty list gives IN
    // (), which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql = _stringBuilder.toString()
    // Runs as a write in a transaction, so all listed ids are marked together or not at all; a
    // very long list is bounded by SQLite's limit on host parameters.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      var _argIndex = 1
      try {
        // now fills parameter 1, the only ? before the IN list.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        // Ids fill parameters from 2 onward in list order; ids that do not exist match nothing.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step executes the UPDATE for every listed id at once.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one call into the 'REJECTED' state and stores the reason given; a later markWebSynced
   * clears the reason again.
   */
  public override suspend fun markWebRejected(id: Long, reason: String) {
    val _sql = "UPDATE calls SET webSyncState = 'REJECTED', webRejectReason = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      var _argIndex = 1
      try {
        // reason fills parameter 1 and id parameter 2.
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the uploaded flag of one call; its webSyncState is left as it was.
   */
  public override suspend fun markRecordingUploaded(id: Long) {
    val _sql = "UPDATE calls SET isRecordingUploaded = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      var _argIndex = 1
      try {
        // id fills the single parameter; a missing id changes nothing.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every call to the unsynced starting state in one statement; after it, every row counts
   * as pending and no recording counts as uploaded.
   */
  public override suspend fun resetWebSyncState() {
    // There is no WHERE clause, so every row is rewritten, including rejected and personal calls;
    // getSyncedCallsAwaitingRecording then finds nothing until calls are marked synced again.
    val _sql =
        "UPDATE calls SET webSyncState = 'PENDING', webSyncedAt = 0, webRejectReason = '', isRecordingUploaded = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        // A single step runs the UPDATE over the whole table.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Holds members that need no instance: the converter list and three query helpers that take
   * everything they use as arguments.
   */
  public companion object {
    /**
     * Empty because every column maps directly to a Long, Int, Boolean or String without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Query body for getNonPersonalCallsBetween; it binds the two bounds, then maps each row
     * inline.
     */
    private fun getNonPersonalCallsBetweenLambda(
      _sql: String,
      startTime: Long,
      endTime: Long,
      _connection: SQLiteConnection,
    ): List<CallRecordEntity> {
      // Prepared on the connection the caller passes in; this helper owns only the statement.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // startTime fills parameter 1 and endTime parameter 2, in the order of the ? marks in the
        // SQL.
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
        val _result: MutableList<CallRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallRecordEntity
          // Reads are inline in constructor order with the same conversions as the spelled-out
          // mappers: the duration narrowed to Int, the eighth argument null when the URI column is
          // NULL, and booleans non-zero.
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
        // Returned from inside try; the finally block closes the statement first.
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Query body for getFollowUpCalls; it binds nothing, because the SQL it is given has no
     * parameters, and maps every row.
     */
    private fun getFollowUpCallsLambda(_sql: String, _connection: SQLiteConnection):
        List<CallRecordEntity> {
      // Each flow emission calls this anew, so the statement is prepared and closed once per
      // emission.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        // An empty list is returned when no call has a follow-up or meeting date.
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
          _item =
              CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        // Returned from inside try; the finally block still runs.
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Uses the same row mapping as getFollowUpCallsLambda, after binding the limit as the only
     * parameter.
     */
    private fun getUnanalyzedEligibleCallsLambda(_sql: String, limit: Int,
        _connection: SQLiteConnection): List<CallRecordEntity> {
      // Prepared on the read-only connection that getUnanalyzedEligibleCalls passes in.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // A val suffices because limit is the only parameter, always at index 1.
      val _argIndex: Int = 1
      try {
        // limit is widened to Long and fills the LIMIT ?; a negative value means no limit to
        // SQLite.
        _stmt.bindLong(_argIndex, limit.toLong())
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
        // The list keeps the newest-first order of the SQL and holds at most limit rows.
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
          _item =
              CallRecordEntity(_tmpId,_tmpCallerName,_tmpCallerCompany,_tmpPhoneNumber,_tmpCallType,_tmpTimestamp,_tmpDurationSeconds,_tmpRecordingUri,_tmpIsVoiceSummary,_tmpSummary,_tmpClientName,_tmpRequirement,_tmpProductService,_tmpQuantity,_tmpBudget,_tmpLocation,_tmpTimeline,_tmpLeadTemperature,_tmpIsTemperatureManual,_tmpMeetingDate,_tmpNextFollowUpDate,_tmpActionItemsJson,_tmpWhatsappReply,_tmpIsAnalyzed,_tmpIsAnalysisFailed,_tmpFailureReason,_tmpAnalyzedAt,_tmpIsPersonal,_tmpCustomTab,_tmpWebSyncState,_tmpWebSyncedAt,_tmpWebRejectReason,_tmpIsRecordingUploaded)
          _result.add(_item)
        }
        // Returned from inside try; the finally block closes the statement before the caller sees
        // the list.
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
