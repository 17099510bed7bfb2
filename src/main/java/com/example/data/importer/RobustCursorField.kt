package com.example.data.importer

import android.database.Cursor
import android.util.Log

/**
 * Reads one column of a provider row. A missing column (index < 0), a null value or a
 * provider that faults on the column gives null, so one bad field never aborts the read.
 */
object RobustCursorField {
    private const val TAG = "RobustCursorField"

    fun readString(cursor: Cursor, index: Int, label: String): String? = read(cursor, index, label) { getString(it) }

    fun readInt(cursor: Cursor, index: Int, label: String): Int? = read(cursor, index, label) { getInt(it) }

    fun readLong(cursor: Cursor, index: Int, label: String): Long? = read(cursor, index, label) { getLong(it) }

    private fun <T> read(cursor: Cursor, index: Int, label: String, get: Cursor.(Int) -> T): T? {
        if (index < 0) return null
        return try {
            if (cursor.isNull(index)) null else cursor.get(index)
        } catch (e: Exception) {
            Log.w(TAG, "Could not read $label: ${e.message}")
            null
        }
    }
}
