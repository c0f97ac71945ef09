/*
 * Room row for a numbered round, holding when its listens count from, when it started and when it
 * optionally finished.
 */
package com.quarero.growingchristians

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rounds")
data class RoundEntity(
    @PrimaryKey val number: Int,
    val countsFrom: Long,
    val startedAt: Long,
    val finishedAt: Long? = null,
)
