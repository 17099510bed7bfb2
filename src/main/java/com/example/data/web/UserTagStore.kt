/*
 * Keeps a set of normalized phone numbers in private shared preferences. Each write reads the
 * whole stored set, builds a new set with the number added or removed, and saves it back with
 * apply.
 */
package com.example.data.web

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.CallRecordEntity

/**
 * The phone's local memory of numbers the user deliberately tagged from the phone,
 * stored normalized in shared preferences.
 */
class UserTagStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun mark(phoneNumber: String) {
        // A number that normalizes to blank is never stored.
        val n = CallRecordEntity.normalizeNumber(phoneNumber).ifBlank { return }
        prefs.edit().putStringSet(KEY, numbers() + n).apply()
    }

    fun isMarked(phoneNumber: String): Boolean =
        CallRecordEntity.normalizeNumber(phoneNumber) in numbers()

    fun clear(phoneNumbers: Collection<String>) {
        if (phoneNumbers.isEmpty()) return
        // Normalized the same way as mark, so removals match stored entries.
        val gone = phoneNumbers.map { CallRecordEntity.normalizeNumber(it) }.toSet()
        prefs.edit().putStringSet(KEY, numbers() - gone).apply()
    }

    /**
     * Returns a fresh copy of the stored set.
     */
    private fun numbers(): Set<String> =
        prefs.getStringSet(KEY, emptySet())?.toSet().orEmpty()

    companion object {
        private const val FILE = "callassist_user_tags"
        private const val KEY = "numbers"
    }
}
