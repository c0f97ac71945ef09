/*
 * Pairs a talk with a time in epoch milliseconds.
 */
package com.quarero.growingchristians.ui

import com.quarero.growingchristians.Talk
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

internal class Entry(
    val talk: Talk,
    val date: Long
) {
    /**
     * Converted once at construction, using the system default time zone at that moment.
     */
    val local: ZonedDateTime = Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault())
}
