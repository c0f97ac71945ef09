package com.quarero.growingchristians

import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Entities ────────────────────────────────────────────────────────────────────

/** One completed listen. */
@Entity(tableName = "listens")
data class ListenEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val slug: String, val date: Long, val deviceId: String = "")
