/*
 * Provides one shared Room database for all the cached tables and the pending edits. getInstance
 * builds it on the first call and returns the same instance afterwards.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        CachedAssetEntity::class,
        CachedCableEntity::class,
        CachedConnectionEntity::class,
        CachedSubscriberEntity::class,
        CachedSnapshotEntity::class,
        PendingEditEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class FiberOpsDatabase : RoomDatabase() {
    abstract fun dao(): FiberOpsDao

    companion object {
        /**
         * Upgrades version 1 to 2 by adding a nullable column, so existing asset rows get NULL for
         * it.
         */
        private val addOnuSnmpIndex = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE cached_assets ADD COLUMN onuSnmpIndex TEXT")
            }
        }

        /**
         * Volatile plus the second null check inside synchronized stops two threads from each
         * building an instance.
         */
        @Volatile
        private var INSTANCE: FiberOpsDatabase? = null

        fun getInstance(context: Context): FiberOpsDatabase {
            return INSTANCE ?: synchronized(this) {
                // Any upgrade with no matching migration drops and recreates every table, which
                // loses cached rows and unsent edits.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    FiberOpsDatabase::class.java,
                    "fiberops_local_cache.db"
                )
                    .addMigrations(addOnuSnmpIndex)
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build().also { INSTANCE = it }
            }
        }
    }
}
