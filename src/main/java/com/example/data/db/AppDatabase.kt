/*
 * Defines the Room database over one table, calls, and hands out a single shared instance per
 * process. Databases at versions 3, 4 or 5 are upgraded step by step through the migrations
 * declared here. Any other starting version, such as a downgrade or a version below 3, takes the
 * destructive fallback, which drops the tables and so loses stored calls.
 */
package com.example.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.data.model.CallRecordEntity

/**
 * Version 6 must match the last migration's end version and the version the open delegate reports.
 * A schema change needs a bump here plus a new Migration added to addMigrations.
 */
@Database(entities = [CallRecordEntity::class], version = 6, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callDao(): CallDao

    companion object {
        /**
         * The DEFAULT 0 lets rows that already exist satisfy NOT NULL. Those rows then read as
         * having an automatically set lead temperature.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE calls ADD COLUMN isTemperatureManual INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** v5 adds the custom-tab column. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get an empty tab, which the DAO queries treat as "no tab".
                db.execSQL("ALTER TABLE calls ADD COLUMN customTab TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * v6 adds the web sync state: the sync state, when the record was
         * synced, the reject reason and whether the recording was uploaded.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every call stored before version 6 starts as PENDING with no upload flag. After
                // the upgrade, the whole history is counted and picked up as pending web sync.
                db.execSQL("ALTER TABLE calls ADD COLUMN webSyncState TEXT NOT NULL DEFAULT 'PENDING'")
                db.execSQL("ALTER TABLE calls ADD COLUMN webSyncedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE calls ADD COLUMN webRejectReason TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE calls ADD COLUMN isRecordingUploaded INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Volatile makes the unlocked read in getDatabase see an instance that was fully published
         * by another thread.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock, so two threads that both saw null build only one
                // database.
                INSTANCE?.let { return it }
                // applicationContext keeps the singleton from holding on to an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "callpulse_database"
                )
                    .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .fallbackToDestructiveMigration(true)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
