package com.quarero.growingchristians

/**
 * Listens dated at or after countsFrom count as heard in this round.
 */
data class RoundEntity(
    val number: Int,
    val countsFrom: Long,
    val startedAt: Long,
    val finishedAt: Long? = null,
)
