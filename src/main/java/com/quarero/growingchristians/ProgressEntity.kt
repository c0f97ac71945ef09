/*
 * Room row keyed by talk slug, holding saved playback position, duration, last-played time and
 * notes.
 */
package com.quarero.growingchristians

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey @ColumnInfo(name = "talkSlug") val slug: String,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val lastPlayed: Long? = null,
    val notes: String = "",
) {
    /**
     * True past 5 s and short of the last 10 s; a zero duration skips the end check.
     */
    fun isInProgress() =
        positionMs > 5_000 && (durationMs == 0L || positionMs < durationMs - 10_000)
}
