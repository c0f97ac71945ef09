/*
 * Immutable playback state: current talk, play and load flags, position and duration in
 * milliseconds, speed, error.
 */
package com.quarero.growingchristians

data class PlayerState(
    val current: Talk? = null,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val speed: Float = 1f,
    val error: String? = null
)
