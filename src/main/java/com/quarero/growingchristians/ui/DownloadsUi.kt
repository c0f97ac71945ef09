/*
 * Compose UI for offline downloads that reads the shared Downloads.data flow and turns user
 * actions into calls on the Downloads object. The public composables collect that flow themselves
 * and pick what to draw from d.state(slug), d.files, d.queue and d.totalBytes. The settings
 * section is not composable, so it gets a DownloadsData snapshot from its caller instead. No view
 * here changes its own download display after a call. What it shows comes only from the next value
 * the flow emits. Local state is limited to open menus and confirmation dialogs.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DownloadForOffline
import androidx.compose.material.icons.outlined.Downloading
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quarero.growingchristians.Book
import com.quarero.growingchristians.Catalog
import com.quarero.growingchristians.DownloadState
import com.quarero.growingchristians.Downloads
import com.quarero.growingchristians.DownloadsData
import com.quarero.growingchristians.Talk
import com.quarero.growingchristians.byteText

/**
 * Download UI pieces: the per-talk row, the talk-row badge, the book menu,
 * the settings section and the downloads screen.
 */

/**
 * The download control for a single talk: offer, retry, waiting, progress,
 * or downloaded with a remove button.
 */
@Composable
fun DownloadRow(talk: Talk) {
    // collectAsStateWithLifecycle recomposes this row on every emission and stops collecting while
    // the lifecycle is below STARTED. Each row collects on its own, so callers pass only the talk.
    val d by Downloads.data.collectAsStateWithLifecycle()
    // Binding s lets the Downloading and Downloaded branches read progress and bytes through smart
    // casts. The state is looked up by slug on every recomposition.
    when (val s = d.state(talk.slug)) {
        DownloadState.None -> LinkRow(
            Icons.Outlined.DownloadForOffline, "Download for Offline",
        ) { Downloads.download(talk) }

        // Tapping the failed row tries the download again.
        DownloadState.Failed -> LinkRow(
            Icons.Filled.ErrorOutline, "Download failed — Try Again", Danger,
        ) { Downloads.download(talk) }

        // Queued and Downloading both cancel by the same slug, so a talk can be dropped before its
        // transfer starts or while it runs.
        DownloadState.Queued -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Schedule, null, tint = Secondary)
            Spacer(Modifier.width(12.dp))
            Text("Waiting to download…", Modifier.weight(1f), fontSize = 17.sp, color = Secondary)
            TextButton(onClick = { Downloads.cancel(talk.slug) }) {
                Text("Cancel")
            }
        }

        is DownloadState.Downloading -> Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Progress is a fraction that is scaled and truncated, so 0.456 shows as 45%. The
                // label reaches 100% only when progress is exactly 1.0.
                Text("Downloading… ${(s.progress * 100).toInt()}%", fontSize = 16.sp)
                Spacer(Modifier.height(6.dp))
                // This is the lambda overload of the indicator, which reads the progress value
                // when it draws.
                LinearProgressIndicator(
                    progress = { s.progress },
                    Modifier.fillMaxWidth(),
                    color = Accent, trackColor = Divider,
                )
            }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = { Downloads.cancel(talk.slug) }) { Text("Cancel") }
        }

        is DownloadState.Downloaded -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.DownloadForOffline, null, tint = Accent)
            Spacer(Modifier.width(12.dp))
            // The size text takes the remaining width; "Downloaded" keeps its own.
            Text("Downloaded", fontSize = 17.sp, color = Accent, maxLines = 1)
            Spacer(Modifier.width(8.dp))
            Text(
                byteText(s.bytes), Modifier.weight(1f),
                fontSize = 14.sp, color = Secondary, maxLines = 1,
            )
            // Remove only asks Downloads to delete the file. The row switches to the offer state
            // when the next DownloadsData arrives.
            TextButton(onClick = { Downloads.remove(talk.slug) }) { Text("Remove") }
        }
    }
}

/** A full-width clickable row with an icon and a label in the same color. */
@Composable
private fun LinkRow(icon: ImageVector, label: String, color: Color = Accent, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the 4dp vertical padding is inside the tap
    // area.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = color)
        Spacer(Modifier.width(12.dp))
        // The icon and the label share one color, so the Failed row is all Danger while the None
        // row uses the default Accent.
        Text(label, fontSize = 17.sp, color = color)
    }
}

/**
 * Small download mark for talk rows. Shows for downloaded talks and for ones
 * that are downloading or queued.
 */
@Composable
fun DownloadBadge(slug: String) {
    val d by Downloads.data.collectAsStateWithLifecycle()
    // Queued and Downloading share one icon. The else branch covers None and Failed, so those
    // talks show nothing.
    when (d.state(slug)) {
        is DownloadState.Downloaded -> Icon(
            Icons.Filled.DownloadForOffline, "Downloaded",
            Modifier.size(15.dp), tint = Tertiary,
        )
        is DownloadState.Downloading, DownloadState.Queued -> Icon(
            Icons.Outlined.Downloading, "Downloading",
            Modifier.size(15.dp), tint = Accent,
        )
        else -> {} // not downloaded / failed: no mark
    }
}

/** Book-level download menu. */
@Composable
fun BookDownloadMenu(book: Book, unheard: List<Talk>) {
    val d by Downloads.data.collectAsStateWithLifecycle()
    // have holds the book's talks that already have a file, in book order. Queued or in-progress
    // talks are not counted. For a 10-talk book with 3 slugs in d.files, the icon is filled and
    // the menu shows "Remove Downloads (3)".
    val have = book.talks.filter { it.slug in d.files }
    // open is held with remember, so each menu instance has its own flag and it starts closed
    // again when the menu re-enters composition.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(
            onClick = { open = true },
            Modifier.size(44.dp).clip(CircleShape).background(CardBg),
        ) {
            Icon(
                if (have.isEmpty()) Icons.Outlined.DownloadForOffline else Icons.Filled.DownloadForOffline,
                "Downloads", tint = Accent,
            )
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // The caller supplies unheard. With an empty list the item stays visible as "(0)" but
            // is disabled. Each item clears open before calling Downloads, so the menu closes on
            // any choice.
            DropdownMenuItem(
                { Text("Download Unheard (${unheard.size})") }, enabled = unheard.isNotEmpty(),
                onClick = { open = false; Downloads.download(unheard) },
                leadingIcon = { Icon(Icons.Outlined.DownloadForOffline, null) },
            )
            // Whole Book is always enabled and passes every talk, including ones already on the
            // device. Handling those is left to Downloads.download.
            DropdownMenuItem(
                { Text("Download Whole Book (${book.talks.size})") },
                onClick = { open = false; Downloads.download(book.talks) },
                leadingIcon = { Icon(Icons.Filled.DownloadForOffline, null) },
            )
            if (have.isNotEmpty()) {
                // Only the slugs in have are removed, so queued talks of this book keep
                // downloading.
                DropdownMenuItem(
                    { Text("Remove Downloads (${have.size})") },
                    onClick = { open = false; Downloads.remove(have.map { it.slug }) },
                    leadingIcon = { Icon(Icons.Outlined.Delete, null) },
                )
            }
        }
    }
}

/** Downloads section: the auto-remove toggle plus a usage/manage link. */
fun LazyListScope.downloadsSection(d: DownloadsData, openDownloads: () -> Unit) {
    // This adds list items through card instead of composing, so it cannot collect the flow.
    // Everything it shows is only as current as the d its caller passes.
    card(
        "Downloads",
        "Download talks to listen without internet (on a talk, or a whole book from its download button). " +
            "With the switch on, a downloaded talk deletes itself once it plays to the end. " +
            "Removing a download never changes your history.",
        rows = listOf(
            {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Remove after I finish a talk", Modifier.weight(1f), fontSize = 17.sp)
                    // The switch displays d.autoRemove and only forwards the request. It appears
                    // flipped once the caller supplies new data.
                    Switch(
                        d.autoRemove, { Downloads.setAutoRemove(it) },
                        colors = SwitchDefaults.colors(checkedTrackColor = Accent),
                    )
                }
            },
            {
                Row(
                    Modifier.fillMaxWidth().clickable { openDownloads() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Manage Downloads", Modifier.weight(1f), fontSize = 17.sp)
                    // Shows the file count and byteText of the total, such as 4 followed by the
                    // total size, or "None" when d.files is empty.
                    Text(
                        if (d.files.isEmpty()) "None"
                        else "${d.files.size} · ${byteText(d.totalBytes)}",
                        fontSize = 17.sp, color = Secondary,
                    )
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Tertiary)
                }
            },
        ),
    )
}

/**
 * Full downloads screen: a card for pending talks with a guarded Cancel all, then the downloaded
 * talks with per-talk and bulk delete. The bulk delete is confirmed by a dialog drawn after the
 * list.
 */
@Composable
fun DownloadsScreen(onBack: () -> Unit, openTalk: (Talk) -> Unit) {
    val d by Downloads.data.collectAsStateWithLifecycle()
    // downloaded talks, derived from the inventory
    val talks = Catalog.allTalks.filter { it.slug in d.files }
    // in flight or queued, not yet on device
    val pending = d.queue.mapNotNull { Catalog.talk(it) }
    // confirmAll lives at screen level because its dialog is drawn outside the LazyColumn.
    var confirmAll by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(ScreenBg)) {
        BackBar("Downloads", onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            if (pending.isNotEmpty()) {
                // The rows are one lambda per pending talk plus a final Cancel all row. The
                // explicit type arguments let both lists join into one List<@Composable () ->
                // Unit>. Each pending row embeds DownloadRow, which shows that talk's own progress
                // and Cancel.
                card("Downloading (${pending.size})", rows = pending.map<Talk, @Composable () -> Unit> { t ->
                    { Text(t.passage, fontSize = 17.sp); DownloadRow(t) }
                } + listOf<@Composable () -> Unit> {
                    // Cancels every pending download, after asking first.
                    var confirm by remember { mutableStateOf(false) }
                    // This confirm flag is remembered inside this row, separate from confirmAll.
                    // Dismissing the dialog or pressing either button clears it.
                    TextButton(onClick = { confirm = true }, modifier = Modifier.padding(bottom = 8.dp)) {
                        Text("Cancel all", color = Danger)
                    }
                    // Only the dialog's confirm button calls cancelAll. Files already downloaded
                    // are kept.
                    if (confirm) {
                        AlertDialog(
                            onDismissRequest = { confirm = false },
                            confirmButton = {
                                TextButton(onClick = { confirm = false; Downloads.cancelAll() }) {
                                    Text("Cancel All", color = Danger)
                                }
                            },
                            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
                            title = { Text("Cancel all pending downloads?") },
                            text = { Text("The ones already downloaded stay.") },
                        )
                    }
                })
            }
            // The empty card can show under a non-empty Downloading card, because pending talks
            // are not in d.files yet.
            if (talks.isEmpty()) {
                card("Downloaded", rows = listOf {
                    Text(
                        "Nothing saved yet. Download a talk from its own page or " +
                            "download a whole book from its download button (Arcs).",
                        fontSize = 16.sp, color = Secondary,
                    )
                })
            } else {
                // Items are keyed by slug. A tap opens the talk, while a long-press removes it at
                // once with no dialog, unlike Delete All.
                group(
                    talks, "Downloaded · ${byteText(d.totalBytes)}",
                    key = { it.slug }, onClick = openTalk, onLongClick = { Downloads.remove(it.slug) },
                ) { t ->
                    val s = d.state(t.slug)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t.passage, Modifier.weight(1f), fontSize = 17.sp)
                        // The size appears only when the state is Downloaded. Any other state for
                        // a listed talk shows just the passage.
                        if (s is DownloadState.Downloaded) {
                            Text(byteText(s.bytes), fontSize = 14.sp, color = Secondary)
                        }
                    }
                }
                item { SectionFooter("Tap a talk to listen or read it without internet:") }
                item { SectionFooter("Long-press one to delete it, or choose Delete All below.") }
                // This row only sets confirmAll. Deletion happens in the dialog below.
                card(rows = listOf {
                    Text(
                        "Delete All", Modifier.fillMaxWidth().clickable { confirmAll = true },
                        fontSize = 17.sp,
                    )
                })
            }
        }
    }
    // The title and text read talks.size and d.totalBytes from the current recomposition, so they
    // track changes while the dialog is open. Confirming calls removeAll.
    if (confirmAll) {
        AlertDialog(
            onDismissRequest = { confirmAll = false },
            confirmButton = {
                TextButton(onClick = { confirmAll = false; Downloads.removeAll() }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { confirmAll = false }) { Text("Cancel") } },
            title = { Text("Delete all ${talks.size} downloaded talks?") },
            text = {
                Text(
                    "Frees ${byteText(d.totalBytes)}. Your listening history isn't touched — " +
                        "the talks will stream again.",
                )
            },
        )
    }
}
