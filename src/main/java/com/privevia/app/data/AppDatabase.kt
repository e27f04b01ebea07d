/*
 * Defines the Room database over six entity tables and hands out one shared instance, with all
 * table access through the single dao. Callers use get, which builds the database once under a
 * lock and returns the cached object after that. Upgrades run in order. 2 to 3 adds media, sync
 * and deletedAt columns. 3 to 4 adds uuid, updatedAt and deletedAt to the remaining tables, then
 * fills blank ids and zero timestamps. A version jump with no migration path erases the data and
 * recreates the schema.
 */
package com.privevia.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration here; without one, the destructive fallback in get
 * erases the stored rows.
 */
@Database(
    entities = [
        ProjectEntity::class,
        FieldConfigEntity::class,
        ExportRecordEntity::class,
        CategoryNodeEntity::class,
        PhotoRecordEntity::class,
        LogRecordEntity::class,
    ],
    version = 4,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): FieldLogDao

    companion object {
        /**
         * Volatile so a thread that skips the lock in get still sees a fully built instance.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * New columns get defaults so existing rows satisfy NOT NULL; uuid starts blank and stays
         * so until MIGRATION_3_4 fills it.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE photo_records ADD COLUMN mediaType TEXT NOT NULL DEFAULT 'PHOTO'")
                db.execSQL("ALTER TABLE photo_records ADD COLUMN compressedPath TEXT")
                db.execSQL("ALTER TABLE photo_records ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE photo_records ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE photo_records ADD COLUMN deletedAt INTEGER")
                db.execSQL("ALTER TABLE photo_records ADD COLUMN syncState TEXT NOT NULL DEFAULT 'LOCAL'")
                db.execSQL("ALTER TABLE category_nodes ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE category_nodes ADD COLUMN deletedAt INTEGER")
                db.execSQL("ALTER TABLE log_records ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE log_records ADD COLUMN deletedAt INTEGER")
            }
        }

        /**
         * The ALTERs come first because the UPDATE statements below write to the columns they add.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE projects ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE projects ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE projects ADD COLUMN deletedAt INTEGER")
                db.execSQL("ALTER TABLE field_configs ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE field_configs ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE field_configs ADD COLUMN deletedAt INTEGER")
                db.execSQL("ALTER TABLE export_records ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE export_records ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE export_records ADD COLUMN deletedAt INTEGER")
                db.execSQL("ALTER TABLE log_records ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
                // Each blank uuid becomes 16 random bytes written as 32 lowercase hex characters;
                // rows carried over blank from MIGRATION_2_3 are covered too.
                db.execSQL("UPDATE projects SET uuid = lower(hex(randomblob(16))) WHERE uuid = '' OR uuid IS NULL")
                db.execSQL("UPDATE field_configs SET uuid = lower(hex(randomblob(16))) WHERE uuid = '' OR uuid IS NULL")
                db.execSQL("UPDATE export_records SET uuid = lower(hex(randomblob(16))) WHERE uuid = '' OR uuid IS NULL")
                db.execSQL("UPDATE category_nodes SET uuid = lower(hex(randomblob(16))) WHERE uuid = '' OR uuid IS NULL")
                db.execSQL("UPDATE photo_records SET uuid = lower(hex(randomblob(16))) WHERE uuid = '' OR uuid IS NULL")
                db.execSQL("UPDATE log_records SET uuid = lower(hex(randomblob(16))) WHERE uuid = '' OR uuid IS NULL")
                // An updatedAt of 0 marks a row not yet stamped, so it is copied from the table's
                // own creation or event time column.
                db.execSQL("UPDATE projects SET updatedAt = createdAt WHERE updatedAt = 0 OR updatedAt IS NULL")
                // FieldConfigEntity has no time column to copy from, so unstamped rows get the
                // constant 1.
                db.execSQL("UPDATE field_configs SET updatedAt = 1 WHERE updatedAt = 0 OR updatedAt IS NULL")
                db.execSQL("UPDATE export_records SET updatedAt = exportedAt WHERE updatedAt = 0 OR updatedAt IS NULL")
                db.execSQL("UPDATE category_nodes SET updatedAt = createdAt WHERE updatedAt = 0 OR updatedAt IS NULL")
                db.execSQL("UPDATE photo_records SET updatedAt = capturedAt WHERE updatedAt = 0 OR updatedAt IS NULL")
                db.execSQL("UPDATE log_records SET updatedAt = eventTime WHERE updatedAt = 0 OR updatedAt IS NULL")
            }
        }

        /**
         * The unlocked read serves the usual case, and the second read inside synchronized stops
         * two threads from both building. Only the first call's storageOverride takes effect;
         * later calls get the cached instance whatever they pass. Using the application context
         * keeps the singleton from holding a shorter-lived one.
         */
        fun get(context: Context, storageOverride: String? = null): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    storageOverride ?: "field-photo-log.db",
                )
                    .addMigrations(MIGRATION_2_3, MIGRATION_3_4)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}

/**
 * Top-level constant, readable without going through AppDatabase.
 */
const val DEFAULT_PROJECT_NAME = "Default Project"
