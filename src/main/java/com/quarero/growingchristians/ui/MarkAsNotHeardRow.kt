/*
 * Builds a full-width tappable row with an undo icon and a "Mark as Not Heard" label. A tap calls
 * Store.markNotHeard with the talk's slug and the since value of the current snapshot. Like its
 * sibling row, it returns a composable lambda for the caller to place.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarero.growingchristians.Snapshot
import com.quarero.growingchristians.Store
import com.quarero.growingchristians.Talk

private fun markAsNotHeardRow(
    talk: Talk,
    snapshotState: State<Snapshot>,
): @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // snapshotState.value is read inside the click handler, so the since passed is the one
            // current at tap time, not the one from when the row was composed.
            Store.markNotHeard(talk.slug, snapshotState.value.since)
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null description leaves the icon silent for accessibility. The NotHeard tint matches
        // the label below.
        Icon(Icons.AutoMirrored.Filled.Undo, null, tint = NotHeard)
        Spacer(Modifier.width(12.dp))
        Text("Mark as Not Heard", fontSize = 17.sp, color = NotHeard)
    }
}
