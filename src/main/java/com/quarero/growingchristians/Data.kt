package com.quarero.growingchristians

/** Shared "distant past" sentinel (0001-01-01T00:00:00Z in epoch millis). */
const val DISTANT_PAST: Long = -62135596800000L
