/*
 * Implements the database's open logic for the calls table. On a fresh file it creates the table
 * with all version-6 columns and stores the identity hash. On every open it starts change
 * tracking, and after a migration it checks the real table against the expected column list. Room
 * drives these callbacks in its open sequence, so the SQL here must agree with what MIGRATION_3_4
 * through MIGRATION_5_6 produce. The DAO is built on first use and then reused.
 */
package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = arrayOf("UNCHECKED_CAST", "DEPRECATION"))
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first callDao() call and shared after that. The default lazy is synchronized, so
   * concurrent callers get the same instance.
   */
  private val _callDao: Lazy<CallDao> = lazy {
    CallDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 6 must equal the version in the Database annotation. The two hash strings are what Room
    // compares against room_master_table when it opens the file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "9663cdb24d1a947276d8f811b67a6f00", "a8fe3cf05fbf3ef2a90a9c219b9b121f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The column list must match the upgrade path exactly in names, types and NOT NULL flags.
        // recordingUri is the only nullable column, and id uses AUTOINCREMENT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callerName` TEXT NOT NULL, `callerCompany` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `callType` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `recordingUri` TEXT, `isVoiceSummary` INTEGER NOT NULL, `summary` TEXT NOT NULL, `clientName` TEXT NOT NULL, `requirement` TEXT NOT NULL, `productService` TEXT NOT NULL, `quantity` TEXT NOT NULL, `budget` TEXT NOT NULL, `location` TEXT NOT NULL, `timeline` TEXT NOT NULL, `leadTemperature` TEXT NOT NULL, `isTemperatureManual` INTEGER NOT NULL, `meetingDate` TEXT NOT NULL, `nextFollowUpDate` TEXT NOT NULL, `actionItemsJson` TEXT NOT NULL, `whatsappReply` TEXT NOT NULL, `isAnalyzed` INTEGER NOT NULL, `isAnalysisFailed` INTEGER NOT NULL, `failureReason` TEXT NOT NULL, `analyzedAt` INTEGER NOT NULL, `isPersonal` INTEGER NOT NULL, `customTab` TEXT NOT NULL, `webSyncState` TEXT NOT NULL, `webSyncedAt` INTEGER NOT NULL, `webRejectReason` TEXT NOT NULL, `isRecordingUploaded` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writing the hash lets later opens detect a schema that changed without a version bump.
        // Because of the fixed id, INSERT OR REPLACE keeps a single row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9663cdb24d1a947276d8f811b67a6f00')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // This is used when tables are dropped, as in the destructive fallback, before
        // createAllTables runs again.
        connection.execSQL("DROP TABLE IF EXISTS `calls`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection, so Flow queries re-run after writes to
        // calls.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // FTS sync triggers are removed before any migration runs, so they cannot get in the way
        // of schema changes.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo, reads the real one from the connection and compares them.
      // For example, if MIGRATION_5_6 left out isRecordingUploaded, the Found list would lack that
      // column, the result would be false, and opening would fail with both lists in the message.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCalls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Only id has primary-key position 1. Every other column uses 0.
        _columnsCalls.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCalls.put("callerName", TableInfo.Column("callerName", "TEXT", true, 0, null, 1))
        _columnsCalls.put("callerCompany", TableInfo.Column("callerCompany", "TEXT", true, 0, null,
            1))
        _columnsCalls.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, null, 1))
        _columnsCalls.put("callType", TableInfo.Column("callType", "TEXT", true, 0, null, 1))
        _columnsCalls.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        _columnsCalls.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0,
            null, 1))
        // notNull is false here to match the nullable recordingUri column that the DAO tests with
        // IS NULL.
        _columnsCalls.put("recordingUri", TableInfo.Column("recordingUri", "TEXT", false, 0, null,
            1))
        _columnsCalls.put("isVoiceSummary", TableInfo.Column("isVoiceSummary", "INTEGER", true, 0,
            null, 1))
        _columnsCalls.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, 1))
        _columnsCalls.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null, 1))
        _columnsCalls.put("requirement", TableInfo.Column("requirement", "TEXT", true, 0, null, 1))
        _columnsCalls.put("productService", TableInfo.Column("productService", "TEXT", true, 0,
            null, 1))
        _columnsCalls.put("quantity", TableInfo.Column("quantity", "TEXT", true, 0, null, 1))
        _columnsCalls.put("budget", TableInfo.Column("budget", "TEXT", true, 0, null, 1))
        _columnsCalls.put("location", TableInfo.Column("location", "TEXT", true, 0, null, 1))
        _columnsCalls.put("timeline", TableInfo.Column("timeline", "TEXT", true, 0, null, 1))
        _columnsCalls.put("leadTemperature", TableInfo.Column("leadTemperature", "TEXT", true, 0,
            null, 1))
        _columnsCalls.put("isTemperatureManual", TableInfo.Column("isTemperatureManual", "INTEGER",
            true, 0, null, 1))
        _columnsCalls.put("meetingDate", TableInfo.Column("meetingDate", "TEXT", true, 0, null, 1))
        _columnsCalls.put("nextFollowUpDate", TableInfo.Column("nextFollowUpDate", "TEXT", true, 0,
            null, 1))
        _columnsCalls.put("actionItemsJson", TableInfo.Column("actionItemsJson", "TEXT", true, 0,
            null, 1))
        _columnsCalls.put("whatsappReply", TableInfo.Column("whatsappReply", "TEXT", true, 0, null,
            1))
        _columnsCalls.put("isAnalyzed", TableInfo.Column("isAnalyzed", "INTEGER", true, 0, null, 1))
        _columnsCalls.put("isAnalysisFailed", TableInfo.Column("isAnalysisFailed", "INTEGER", true,
            0, null, 1))
        _columnsCalls.put("failureReason", TableInfo.Column("failureReason", "TEXT", true, 0, null,
            1))
        _columnsCalls.put("analyzedAt", TableInfo.Column("analyzedAt", "INTEGER", true, 0, null, 1))
        _columnsCalls.put("isPersonal", TableInfo.Column("isPersonal", "INTEGER", true, 0, null, 1))
        _columnsCalls.put("customTab", TableInfo.Column("customTab", "TEXT", true, 0, null, 1))
        _columnsCalls.put("webSyncState", TableInfo.Column("webSyncState", "TEXT", true, 0, null,
            1))
        _columnsCalls.put("webSyncedAt", TableInfo.Column("webSyncedAt", "INTEGER", true, 0, null,
            1))
        _columnsCalls.put("webRejectReason", TableInfo.Column("webRejectReason", "TEXT", true, 0,
            null, 1))
        _columnsCalls.put("isRecordingUploaded", TableInfo.Column("isRecordingUploaded", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The expected table declares no foreign keys and no indices.
        val _indicesCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCalls: TableInfo = TableInfo("calls", _columnsCalls, _foreignKeysCalls, _indicesCalls)
        val _existingCalls: TableInfo = read(connection, "calls")
        // Any difference in columns or constraints makes the validation fail.
        if (!_infoCalls.equals(_existingCalls)) {
          return ValidationResult(false, """
              |calls(com.example.data.model.CallRecordEntity).
              | Expected:
              |""".trimMargin() + _infoCalls + """
              |
              | Found:
              |""".trimMargin() + _existingCalls)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only calls is tracked, with no shadow tables or views. Writes to calls are what wake
    // observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "calls")
  }

  public override fun clearAllTables() {
    // Deletes every row from calls and leaves the table and its schema in place.
    super.performClear(false, "calls")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter classes CallDao_Impl reports are registered under CallDao.
    _typeConvertersMap.put(CallDao::class, CallDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are used. Every upgrade goes through the hand-written migrations in
   * AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared DAO from the lazy field.
   */
  public override fun callDao(): CallDao = _callDao.value
}
