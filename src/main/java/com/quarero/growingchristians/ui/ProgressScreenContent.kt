/*
 * Draws a progress ring for a list of talks, with a percentage, a "heard of total" count and a
 * label for the current round. CourseOverview counts the heard talks, wraps the snapshot in a
 * State, builds a ProgressScreenContent and calls it at once as a composable function. Total and
 * heard are fixed when the object is built, while the round label comes from the snapshot read
 * through that State.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarero.growingchristians.Snapshot
import com.quarero.growingchristians.Talk

/**
 * Implements the composable function type, so an instance can be called like a lambda. It holds
 * the counts and the State it reads the snapshot from.
 */
private class ProgressScreenContent(
    private val total: Int,
    private val heard: Int,
    private val snapshotState: State<Snapshot>,
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The snapshot is read once here, and both the round and its label come from this value.
        val snap = snapshotState.value
        val current = snap.round
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Big percent ring
            Box(Modifier.size(190.dp).padding(8.dp), contentAlignment = Alignment.Center) {
                // Guards against dividing by zero. For example, 3 of 12 gives 0.25, which sweeps
                // 90 degrees.
                val pct = if (total > 0) heard.toFloat() / total else 0f
                // Gold is used only when every talk is heard; an empty list stays Accent.
                val color = if (heard == total && total > 0) Gold else Accent
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = 18.dp.toPx()
                    // The full-circle track is drawn first so the progress arc paints over it.
                    drawArc(color = AccentSoft, startAngle = 0f, sweepAngle = 360f,
                        useCenter = false, style = Stroke(width = stroke))
                    // An angle of -90 starts the arc at the top, and it sweeps clockwise from
                    // there.
                    drawArc(color = color, startAngle = -90f, sweepAngle = 360f * pct,
                        useCenter = false, style = Stroke(width = stroke, cap = StrokeCap.Round))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(percentText(heard, total), fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    Text("${formatCount(heard)} of ${formatCount(total)}", color = Secondary, fontSize = 16.sp)
                }
            }
            if (current != null) {
                // The plain "Round 1" label is shown only when the first round is also the only
                // round. Otherwise the label adds the start date.
                Text(
                    if (current.number == 1 && snap.rounds.size == 1) "Round 1"
                    else "Round ${current.number} · started ${shortDate(current.startedAt)}",
                    color = Secondary, fontSize = 14.sp
                )
            }
        }
    }
}

/** The ring of heard talks among [talks], with the round's label. */
@Composable
fun CourseOverview(snapshot: Snapshot, talks: List<Talk>) {
    val state = rememberUpdatedState(snapshot)
    // The trailing () invokes the new instance straight away.
    ProgressScreenContent(talks.size, snapshot.heardCount(talks), state)()
}
