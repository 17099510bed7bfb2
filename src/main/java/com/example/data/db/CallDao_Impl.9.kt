package com.example.data.db

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

public class CallDao_Impl(
  __db: RoomDatabase,
) : CallDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Sets every listed row to SYNCED at time now and clears any earlier reject reason to an empty
   * string rather than null.
   */
  public override suspend fun markWebSynced(ids: List<Long>, now: Long) {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE calls SET webSyncState = 'SYNCED', webSyncedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", webRejectReason = '' WHERE id IN (")
    val _inputSize = ids.size
    // Adds one placeholder per id, so the binding loop below must bind exactly ids.size values.
    // Very long lists can exceed SQLite's bound-parameter limit.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql = _stringBuilder.toString()
    // Runs as a writable operation inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      var _argIndex = 1
      try {
        _stmt.bindLong(_argIndex, now)
        // Index 1 holds now, so ids bind from index 2. Three ids fill indexes 2 to 4.
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        // Closing in finally releases the statement even when step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun markWebRejected(id: Long, reason: String) {
    val _sql = "UPDATE calls SET webSyncState = 'REJECTED', webRejectReason = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      var _argIndex = 1
      try {
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markRecordingUploaded(id: Long) {
    val _sql = "UPDATE calls SET isRecordingUploaded = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      var _argIndex = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetWebSyncState() {
    // Has no WHERE clause, so every row returns to PENDING and must upload its recording again.
    val _sql =
        "UPDATE calls SET webSyncState = 'PENDING', webSyncedAt = 0, webRejectReason = '', isRecordingUploaded = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
