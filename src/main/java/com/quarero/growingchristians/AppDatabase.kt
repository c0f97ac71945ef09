/*
 * Holds one Room database per process, built on first use from the application context and then
 * reused. It exposes the DAO through dao().
 */
package com.quarero.growingchristians

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ProgressEntity::class, ListenEntity::class, RoundEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): AppDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "growing.db"
                ).build().also { instance = it }
            }
    }
}
