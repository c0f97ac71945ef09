/*
 * Builds the progress screen from the store's current snapshot: current round completion,
 * per-testament counts, listen counts by calendar period, finished rounds, and a button that
 * starts a new round. Every figure is derived again on each recomposition from the collected
 * snapshot and the catalog's talk list. A remembered flag opens the confirmation dialog, and only
 * its confirm button calls Store.startOver. percentText turns counts into percentages, and row and
 * HairlineSpacer lay out each group entry.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quarero.growingchristians.Catalog
import com.quarero.growingchristians.Store
import com.quarero.growingchristians.Testament
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.IsoFields
import java.util.Date
import java.util.Locale

@Composable
fun ProgressScreen() {
    // Collection pauses while the lifecycle is below STARTED, and each new snapshot recomposes the
    // whole screen.
    val snapshot by Store.snapshot.collectAsStateWithLifecycle()
    // remember keeps the dialog flag across recompositions but not across activity recreation.
    val confirm = remember { mutableStateOf(false) }

    val all = Catalog.allTalks
    val total = all.size
    // Counted against the catalog list, so heard and total describe the same set of talks.
    val heard = snapshot.heardCount(all)
    // A missing round is shown as round 1, and the button and dialog text use roundNo + 1.
    val roundNo = snapshot.round?.number ?: 1

    // Each listen timestamp becomes a calendar date in the device's current zone, so a
    // late-evening listen may fall on a different day if the zone changes.
    val dates = snapshot.allListens.map {
        Instant.ofEpochMilli(it.date).atZone(ZoneId.systemDefault()).toLocalDate()
    }
    // Taken in the same default zone as the listen dates, so the period comparisons below line up.
    val today = LocalDate.now()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBg),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item { Text("Progress") }

        card(
            rows = buildList<@Composable () -> Unit> {
                add {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("Round ${snapshot.round?.number ?: 1}", fontWeight = FontWeight.Bold)
                        Text(
                            "${formatCount(heard)} / ${formatCount(total)} (${percentText(heard, total)})",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Guarded against an empty catalog; for example, 30 of 120 heard gives 0.25.
                    LinearProgressIndicator(
                        progress = { if (total == 0) 0f else heard.toFloat() / total },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(6.dp),
                    )
                }
                // The total > 0 check stops an empty catalog (0 == 0) from showing the completion
                // message.
                if (heard == total && total > 0) {
                    add {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                "All talks for this round are done. " +
                                    "Start the next round from the button below when you're ready.",
                            )
                        }
                    }
                }
            },
        )

        group(Testament.entries, "By Testament") { t ->
            val ts = Catalog.talks(t)
            val th = snapshot.heardCount(ts)
            HairlineSpacer()
            row(
                when (t) {
                    Testament.OLD -> "Old Testament"
                    Testament.NEW -> "New Testament"
                },
                "${formatCount(th)} / ${formatCount(ts.size)} (${percentText(th, ts.size)})",
            )
        }

        // The repeat entry is appended only when at least one talk has more than one listen, so a
        // zero count is never shown.
        group(
            listOf(
                "This week" to dates.count {
                    // Weeks use ISO week numbering, which starts on Monday, in the ISO week's own
                    // year: 1 January can belong to the last week of the year before.
                    it.get(IsoFields.WEEK_BASED_YEAR) == today.get(IsoFields.WEEK_BASED_YEAR) &&
                        it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) ==
                        today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                },
                "This month" to dates.count { it.year == today.year && it.month == today.month },
                "This year" to dates.count { it.year == today.year },
                "All time" to dates.size,
            ) + (snapshot.listensBySlug.values.count { it.size > 1 }
                .takeIf { it > 0 }
                ?.let { listOf("Talks heard more than once" to it) }
                ?: emptyList()),
            "Listening",
        ) { (label, value) ->
            HairlineSpacer()
            row(label, formatCount(value))
        }

        // Rounds still in progress have no finishedAt and are left out, and the newest finished
        // round comes first.
        val past = snapshot.rounds
            .filter { it.finishedAt != null }
            .sortedByDescending { it.finishedAt }
        if (past.isNotEmpty()) {
            group(past, "Past Rounds") { r ->
                val end = r.finishedAt ?: System.currentTimeMillis()
                // The pattern is formatted with the device locale's month names.
                val df = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
                // Talks with at least one listen inside the round's date range
                val heardThen = snapshot.listensBySlug.values.count { listens ->
                    listens.any { it.date in r.countsFrom..end }
                }
                HairlineSpacer()
                // The label shows startedAt, while the count above uses countsFrom through end,
                // including both ends.
                row(
                    "Round ${r.number} — ${df.format(Date(r.startedAt))} – ${df.format(Date(end))}",
                    "${formatCount(heardThen)} / ${formatCount(total)} (${percentText(heardThen, total)})",
                )
            }
        }

        card(
            footer = "Starts Round ${roundNo + 1} with every talk unchecked. " +
                "Your listening history — every date you heard each talk — is kept.",
            rows = listOf({
                // Disabled until at least one talk is heard in the current round, so an empty
                // round cannot be restarted.
                OutlinedButton(
                    onClick = { confirm.value = true },
                    enabled = heard > 0,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                ) {
                    Text(if (heard == total) "Start Next Round" else "Start Next Round Early")
                }
            }),
        )
    }

    // Dismissing, cancelling and confirming all clear the flag, which hides the dialog on the next
    // recomposition.
    if (confirm.value) {
        // roundNo and heard come from the snapshot taken before startOver, so the texts describe
        // the round that is ending.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        Store.startOver()
                        confirm.value = false
                    },
                ) { Text("Start Round ${roundNo + 1}") }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) { Text("Cancel") }
            },
            title = { Text("Start next round?") },
            text = {
                Text(
                    if (heard == total)
                        "Congratulations on finishing! All talks will be unchecked for the new round. " +
                            "Your history is kept."
                    else
                        "You've heard ${formatCount(heard)} of ${formatCount(total)} talks this round. " +
                            "All talks will be unchecked for the new round. Your history is kept.",
                )
            },
        )
    }
}

/**
 * The percentage is truncated rather than rounded: 199 of 200 gives 99.5 and shows "99%". A value
 * that is not zero but below one shows "<1%" instead of "0%", so 1 of 300 (0.33) shows "<1%". A
 * total of zero returns "0%" before any division.
 */
fun percentText(heard: Int, total: Int): String {
    if (total == 0) return "0%"
    val pct = 100.0 * heard / total
    if (pct > 0.0 && pct < 1.0) return "<1%"
    return "${pct.toInt()}%"
}

/** The thin gap at the top of a group row. */
@Composable
private fun HairlineSpacer() = Spacer(Modifier.height(0.5.dp))

/** A group row: the label on the left, its value on the right. */
@Composable
private fun row(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width left over, which pushes the value to the right
        // edge.
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        Text(value, color = Secondary, fontSize = 16.sp)
    }
}
