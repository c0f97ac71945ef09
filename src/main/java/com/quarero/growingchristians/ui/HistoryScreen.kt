/*
 * Shows the user's listening history as one scrolling list of listens, newest first, in month
 * sections. Each recorded listen is matched to its talk in the catalog, sorted by date, then
 * bucketed by calendar month. Each bucket becomes one headed group of rows showing the day,
 * weekday, passage and title, plus a repeat count when the talk was heard more than once. Tapping
 * a row passes its talk to the caller's callback.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quarero.growingchristians.Catalog
import com.quarero.growingchristians.Store
import com.quarero.growingchristians.Talk

import java.time.YearMonth
import java.time.format.DateTimeFormatter

// Listening history in one scrolling list, grouped by month.
@Composable
fun HistoryScreen(openTalk: (Talk) -> Unit) {
    // Re-collected on every snapshot change, so the list recomposes as listens are added;
    // collection pauses while the lifecycle is below started.
    val snap by Store.snapshot.collectAsStateWithLifecycle()

    // Listens whose slug has no talk in the catalog are dropped, so they appear in neither the
    // list nor the empty-state check.
    val entries = snap.allListens
        .mapNotNull { l -> Catalog.talk(l.slug)?.let { Entry(it, l.date) } }
        .sortedByDescending { it.date }

    // A linked map keeps insertion order, and because entries are already newest first, months
    // come out newest first too: listens from March and February give the March group, then
    // February.
    val byMonth = linkedMapOf<YearMonth, MutableList<Entry>>()
    entries.forEach { e -> byMonth.getOrPut(YearMonth.from(e.local)) { mutableListOf() }.add(e) }

    LazyColumn(Modifier.fillMaxSize().background(ScreenBg), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { LargeTitle("History") }

        // Shown only when no listen resolved to a talk; byMonth is then empty as well, so no
        // groups follow.
        if (entries.isEmpty()) item {
            Text(
                "Talks you listen to will show up here, remembered together with the thoughts you wrote.",
                color = Secondary, fontSize = 15.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            )
        }

        // The header uses the full month name and four-digit year, formatted in the default
        // locale.
        byMonth.forEach { (month, items) ->
            group(items,
                header = month.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                key = { it.talk.slug + "-" + it.date },
                onClick = { openTalk(it.talk) },
            ) { e ->
                Row(verticalAlignment = Alignment.Top) {
                    // A fixed width keeps the passage column aligned across rows whatever the day
                    // number's width.
                    Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("${e.local.dayOfMonth}", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        Text(e.local.format(DateTimeFormatter.ofPattern("EEE")), color = Secondary, fontSize = 11.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    // The weight takes the remaining width, so long titles wrap and ellipsize at
                    // two lines instead of pushing the row wider.
                    Column(Modifier.weight(1f)) {
                        Text(e.talk.passage, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(e.talk.title, color = Secondary, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The count is per talk rather than per listen, so every row for a
                        // repeated talk shows the same number.
                        val heard = snap.timesHeard(e.talk)
                        if (heard > 1) {
                            Text("Heard $heard times", color = Tertiary, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
