/*
 * Draws one recorded listen as a row with a status icon, the listen's date and optional round, and
 * a delete button. It reads the shared snapshot to choose both the icon and the round label. A
 * delete tap is reported by writing the entity into the caller's removing state.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarero.growingchristians.ListenEntity
import com.quarero.growingchristians.Snapshot

@Composable
fun ListenRow(entity: ListenEntity, snapshot: State<Snapshot>, removing: MutableState<ListenEntity?>) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {

        // Filled check for listens since the snapshot's start date, outlined for older ones
        Icon(
            if (entity.date >= snapshot.value.since) Icons.Filled.CheckCircle
            else Icons.Outlined.OutlinedCheckCircle,
            contentDescription = null, tint = Accent
        )

        Spacer(Modifier.width(12.dp))

        // Weight 1 gives this column all the leftover width, which pushes the delete button to the
        // row's far end.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f)) {

            Text(longDateTime(entity.date), fontSize = 16.sp)

            // When roundNumber returns null, the round line is left out and the column shows only
            // the date.
            val round = snapshot.value.roundNumber(entity.date)
            if (round != null) {
                Text("Round $round", fontSize = 13.sp, color = Secondary)
            }
        }

        // The tap deletes nothing here. It only stores this entity in removing, and the code
        // watching that state carries out the removal.
        IconButton(onClick = { removing.value = entity }) { Icon(Icons.Outlined.Delete, contentDescription = "Remove") }
    }
}
