/*
 * Declares the Room queries over the progress, listens and rounds tables. Each table has a Flow
 * query that emits again whenever the table changes and a suspend query that returns a single
 * snapshot.
 */
package com.quarero.growingchristians

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    @Query("SELECT * FROM progress")
    fun progress(): Flow<List<ProgressEntity>>

    @Query("SELECT * FROM progress")
    suspend fun allProgress(): List<ProgressEntity>

    /**
     * Returns null when no row has this slug.
     */
    @Query("SELECT * FROM progress WHERE talkSlug = :slug")
    suspend fun progressFor(slug: String): ProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProgress(progress: ProgressEntity)

    /**
     * Newest first, assuming ids increase as rows are added.
     */
    @Query("SELECT * FROM listens ORDER BY id DESC")
    fun listens(): Flow<List<ListenEntity>>

    @Query("SELECT * FROM listens")
    suspend fun allListens(): List<ListenEntity>

    /**
     * REPLACE overwrites any existing row with the same primary key, so it also works as an
     * update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertListen(listen: ListenEntity)

    @Delete
    suspend fun deleteListen(listen: ListenEntity)

    @Query("SELECT * FROM rounds")
    fun rounds(): Flow<List<RoundEntity>>

    @Query("SELECT * FROM rounds")
    suspend fun allRounds(): List<RoundEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRound(round: RoundEntity)
}
