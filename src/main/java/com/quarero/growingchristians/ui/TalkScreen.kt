/*
 * Draws one talk's detail screen and wires its buttons to the shared Store and AudioPlayer
 * singletons. TalkScreen collects both their state flows, so any change to saved progress, listens
 * or playback recomposes the screen. Play, seek, skip and speed taps go to AudioPlayer; notes,
 * listens and heard status are written to Store, and the new snapshot flows back in to redraw the
 * cards. Two dialogs sit outside the scrolling list and are driven by local state: a date picker
 * for adding a listen, and a confirmation for removing one. The smaller composables below are
 * pieces that TalkScreen and PlayerControls use.
 */
package com.quarero.growingchristians.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quarero.growingchristians.AudioPlayer
import com.quarero.growingchristians.Catalog
import com.quarero.growingchristians.ListenEntity
import com.quarero.growingchristians.PlayerState
import com.quarero.growingchristians.ProgressEntity
import com.quarero.growingchristians.Store
import com.quarero.growingchristians.Talk
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TalkScreen(talk: Talk, onBack: () -> Unit, openTalk: (Talk) -> Unit) {
    // Both reads are lifecycle-aware, so collection stops while the screen is not at least started
    // and picks up again when it returns.
    val snap by Store.snapshot.collectAsStateWithLifecycle()
    val player by AudioPlayer.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val p = snap.progress(talk)
    // Slugs are compared rather than whole objects, so the live controls appear whenever the
    // player is loaded with this talk, even if it got there from another screen.
    val isCurrent = player.current?.slug == talk.slug
    // Keyed on the slug, so moving to the previous or next talk starts the field from that talk's
    // note. If the snapshot has no progress yet, it starts empty and the effect below fills it in
    // later.
    var notes by remember(talk.slug) { mutableStateOf(p?.notes ?: "") }
    var showDatePicker by remember { mutableStateOf(false) }
    // Holds the listen waiting for confirmation; a non-null value is what shows the remove dialog
    // at the bottom.
    var removing by remember { mutableStateOf<ListenEntity?>(null) }

    // If nothing is typed here yet and a saved note exists, pick it up.
    // Never overwrite something the user is mid-typing.
    LaunchedEffect(talk.slug, p?.notes) {
        // The !! is safe here: isNullOrEmpty being false means p is non-null.
        if (notes.isEmpty() && !p?.notes.isNullOrEmpty()) notes = p!!.notes
    }

    // BackBar sits outside the LazyColumn, so it stays fixed while the cards scroll under it.
    Column(Modifier.fillMaxSize().background(ScreenBg), verticalArrangement = Arrangement.Top) {
        BackBar(talk.passage, onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item { Spacer(Modifier.height(2.dp)) }
            // Each card gets its contents as a list of composable lambdas, one per row.
            card(
                rows = listOf<@Composable () -> Unit>(
                    {
                        // Header: passage + title + description
                        Text(talk.passage, color = Accent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(talk.title, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = Ink)
                        Spacer(Modifier.height(8.dp))
                        // The talk's own description wins; the snapshot's text is used only when
                        // it is empty.
                        val desc = talk.description.ifEmpty { snap.description(talk) }
                        Text(desc, fontSize = 16.sp, color = Ink, lineHeight = 23.sp)
                    },
                ),
            )
            item { Spacer(Modifier.height(2.dp)) }

            // Both neighbours are looked up on every recomposition. At either end of the catalog
            // they are null, the button shows a dash, and the ?.let in its click handler does
            // nothing.
            val prev = Catalog.previous(talk)
            val next = Catalog.next(talk)
            card(
                rows = listOf<@Composable () -> Unit>(
                    {
                        // Play / Resume
                        PlayButton(p) {
                            // The player reads the saved progress to decide where to start.
                            AudioPlayer.play(talk)
                        }
                        // Slider, skip and speed controls are shown only for the talk the player
                        // currently holds. For any other talk, the Play row alone starts it.
                        if (isCurrent) {
                            PlayerControls(player)
                        }
                    },
                    {
                        // Previous / Next
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            NavTalkButton(prev, "Previous") { prev?.let(openTalk) }
                            Spacer(Modifier.width(BtnGap))
                            NavTalkButton(next, "Next") { next?.let(openTalk) }
                        }
                    },
                    {
                        // Subscribe
                        val rowContext = LocalContext.current
                        // The feed is chosen by the talk's bookSlug, so subscribing covers the
                        // whole collection the talk belongs to, not this one talk.
                        ActionButton(
                            icon = Icons.Filled.RssFeed,
                            title = "Subscribe",
                            subtitle = "Get new talks automatically in your podcast app",
                            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = CardBg),
                        ) { FeedImport.openFeedInPodcastApp(rowContext, talk.bookSlug) }
                    },
                ),
            )

            // Download for offline
            card(rows = listOf<@Composable () -> Unit>({ DownloadRow(talk) }))

            // Times Heard
            val listens = snap.listens(talk)
            // The rows are three lists joined in order: the listens, or a single placeholder; the
            // Mark as Heard button, which is always present; and Mark as Not Heard, shown only
            // while the talk counts as heard. For example, two listens on a heard talk give 2 + 1
            // + 1 = 4 rows, while an unheard talk with no listens gives 1 + 1 = 2.
            val listenRows: List<@Composable () -> Unit> =
                (if (listens.isEmpty()) {
                    listOf<@Composable () -> Unit>({ Text("Not heard yet", color = Color.Gray, fontSize = 16.sp) })
                } else {
                    listens.map<ListenEntity, @Composable () -> Unit> { l ->
                        {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    shortDate(l.date),
                                    modifier = Modifier.weight(1f),
                                    fontSize = 16.sp,
                                )
                                // The chip is shown only for listens whose deviceId the snapshot
                                // reports as the default device id.
                                if (snap.isDefaultDeviceId(l.deviceId)) {
                                    DeviceChip()
                                    Spacer(Modifier.width(8.dp))
                                }
                                // The tap does not delete anything. It only stores the listen,
                                // which opens the confirmation dialog.
                                IconButton(onClick = { removing = l }) {
                                    Icon(Icons.Filled.Close, contentDescription = "Remove listen", tint = Color.Gray)
                                }
                            }
                        }
                    }
                }) + listOf<@Composable () -> Unit>(
                    {
                        // Opens the date picker instead of recording straight away, so a past day
                        // can be chosen.
                        OutlinedButton(
                            onClick = { showDatePicker = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text("Mark as Heard") }
                    },
                ) + (if (snap.heard(talk)) {
                    listOf<@Composable () -> Unit>(
                        {
                            // Passes the snapshot's since value along with the slug, so Store can
                            // tell which round of listening to clear.
                            OutlinedButton(
                                onClick = { Store.markNotHeard(talk.slug, snap.since) },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(2.dp, NotHeard),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = NotHeard),
                            ) { Text("Mark as Not Heard") }
                        },
                    )
                } else {
                    emptyList()
                })
            card("Times Heard", "A listen is recorded when a talk plays to the end. Use Mark as Heard for talks you heard somewhere else. Mark as Not Heard un-checks it for this round. Tap × to remove just one date.", listenRows)

            // Notes
            card(
                "Notes",
                rows = listOf<@Composable () -> Unit>(
                    {
                        // Local state is set before saving so the field keeps up with typing;
                        // every keystroke is written through Store.setNotes, so there is no
                        // separate save step.
                        OutlinedTextField(
                            value = notes,
                            onValueChange = {
                                notes = it
                                Store.setNotes(talk.slug, it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Type notes...") },
                            minLines = 6,
                        )
                    },
                ),
            )

            // Open this talk's page
            card(
                footer = "Opens this talk's page on talkpages.example — background notes, questions, and a printable transcript.",
                rows = listOf<@Composable () -> Unit>(
                    {
                        // The page address is Store.websiteURLString followed by a fragment route
                        // ending in the slug, and it is handed to whatever app handles
                        // ACTION_VIEW.
                        OutlinedButton(
                            onClick = {
                                val uri = Uri.parse("${Store.websiteURLString}/#/talk/${talk.slug}")
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(16.dp),
                        ) {
                            Icon(Icons.Filled.OpenInNew, contentDescription = null)
                            Spacer(Modifier.width(10.dp))
                            Text("Open This Talk's Page", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        }
                    },
                ),
            )
        }
    }

    // Composed after the Column, so the dialog draws over the screen. It leaves composition when
    // the flag is cleared, and each new opening starts again from today.
    if (showDatePicker) {
        // Read once each time the dialog composes. The picker's days are UTC midnights, so today
        // is the device's local date at UTC midnight, and it stays selectable in any time zone.
        val today = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // No future dates can be picked.
        val noFuture = object : SelectableDates {
            // A day is allowed when its UTC-midnight millis is no greater than today's. Tomorrow's
            // value is larger by 86,400,000, so it is greyed out.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= today
        }
        // The initial selection is today, so pressing OK at once records a listen for today.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = today, selectableDates = noFuture)
        // The picker yields the chosen day at UTC midnight; keep that day, stamp it
        // with the current local time, and never record a time later than now.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { s ->
                        val date = Instant.ofEpochMilli(s).atZone(ZoneOffset.UTC).toLocalDate()
                        // The chosen day is combined with the current local clock time in the
                        // device zone. Picking yesterday at 14:30 now gives yesterday 14:30 local.
                        val anchored = date.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        // minOf caps the stamp at the current clock, so choosing today can never
                        // produce a listen slightly in the future.
                        Store.recordListen(talk.slug, minOf(anchored, System.currentTimeMillis()))
                    }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } },
        ) {
            DatePicker(
                state = pickerState,
                title = { Text("Date Heard", modifier = Modifier.padding(start = 24.dp, top = 16.dp)) },
            )
        }
    }

    // The dialog shows the full date and time, so a listen can be told apart from others on the
    // same short date. Confirming removes it first and then clears the state, which closes the
    // dialog.
    removing?.let { listen ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Remove this listen?") },
            text = { Text(longDateTime(listen.date)) },
            confirmButton = {
                TextButton(onClick = { Store.removeListen(listen); removing = null }) {
                    // Drawn in the Danger colour to mark the action as destructive.
                    Text("Remove", color = Danger)
                }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Shows Resume plus the saved position when progress is in progress. Otherwise it shows Play plus
 * the total length when a positive duration is saved, and Play alone when there is no progress or
 * no known duration. The whole row is the click target.
 */
@Composable
internal fun PlayButton(p: ProgressEntity?, onPlay: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = Accent, modifier = Modifier.size(52.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(
                if (p?.isInProgress() == true) "Resume" else "Play",
                color = Accent, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
            if (p?.isInProgress() == true) {
                Text("from ${timeText(p.positionMs)}", color = Secondary, fontSize = 13.sp)
            } else if ((p?.durationMs ?: 0L) > 0) {
                // This branch is reached only with a positive durationMs, which requires p to be
                // non-null.
                Text(timeText(p!!.durationMs), color = Secondary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * While the slider is dragged, the dragged value replaces the player's position for the thumb and
 * both time labels. One seek is sent only when the drag ends, and then scrubbing returns to null
 * so live playback drives the display again.
 */
@Composable
fun PlayerControls(player: PlayerState) {
    var scrubbing by remember { mutableStateOf<Float?>(null) }
    // Flooring the duration at 1 ms keeps the slider range from collapsing to 0..0 before a
    // duration is known. The slider is also disabled in that state.
    val dur = player.durationMs.coerceAtLeast(1L)
    val pos = scrubbing?.toLong() ?: player.positionMs
    val sliderMax = dur.toFloat()

    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A player error is shown above the slider as red text with a no-network icon.
        if (player.error != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.WifiOff, contentDescription = null, tint = Danger, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(player.error, color = Danger, fontSize = 13.sp)
            }
        }
        Slider(
            value = pos.toFloat().coerceIn(0f, sliderMax),
            onValueChange = { scrubbing = it },
            onValueChangeFinished = {
                scrubbing?.let { AudioPlayer.seekTo(it.toLong()) }
                scrubbing = null
            },
            valueRange = 0f..sliderMax,
            enabled = player.durationMs > 0,
            colors = SliderDefaults.colors(thumbColor = CardBg, activeTrackColor = Accent, inactiveTrackColor = Divider),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(timeText(pos), color = Secondary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The two weighted spacers split the free width evenly, so the loading spinner stays
            // centred between the elapsed and remaining times.
            if (player.isLoading) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.weight(1f))
            // Remaining time is the duration minus the shown position. For example, 600,000 ms
            // minus 150,000 ms is shown as a minus sign before timeText(450000).
            Text("-${timeText(player.durationMs - pos)}", color = Secondary, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(36.dp)) {
            // Skip amounts are in milliseconds: 15 seconds back here, 30 seconds forward below.
            IconButton(onClick = { AudioPlayer.skip(-15000) }, modifier = Modifier.size(52.dp)) {
                Replay15(sizeDp = 34)
            }
            IconButton(onClick = { AudioPlayer.togglePlayPause() }, modifier = Modifier.size(72.dp)) {
                Icon(
                    if (player.isPlaying) Icons.Filled.PauseCircle else Icons.Filled.PlayCircle,
                    contentDescription = if (player.isPlaying) "Pause" else "Play",
                    tint = Accent, modifier = Modifier.size(72.dp),
                )
            }
            IconButton(onClick = { AudioPlayer.skip(30000) }, modifier = Modifier.size(52.dp)) {
                Icon(Icons.Filled.Forward30, contentDescription = "Forward 30 seconds", tint = Accent, modifier = Modifier.size(34.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Menu state is remembered inside PlayerControls, so the menu closes whenever the controls
        // leave composition.
        var speedMenu by remember { mutableStateOf(false) }
        Box {
            Text(
                "Speed ${speedText(player.speed)}",
                color = Accent, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(AccentSoft).clickable { speedMenu = true }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
            DropdownMenu(expanded = speedMenu, onDismissRequest = { speedMenu = false }) {
                // Lists every speed AudioPlayer offers, and ticks the one equal to the current
                // speed. Choosing a speed sets it and closes the menu.
                AudioPlayer.speeds.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(speedText(s)) },
                        leadingIcon = {
                            if (s == player.speed) Icon(Icons.Filled.Check, contentDescription = null, tint = Accent)
                        },
                        onClick = { AudioPlayer.setSpeed(s); speedMenu = false },
                    )
                }
            }
        }
    }
}

/** Replay icon with a centered "15" label. */
@Composable
fun Replay15(sizeDp: Int) {
    // The label size scales with the icon. With sizeDp 34, the text is 8.84 sp and is pushed down
    // 3.4 dp so it sits inside the arrow's circle.
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Replay, contentDescription = "Back 15 seconds", tint = Accent, modifier = Modifier.size(sizeDp.dp))
        Text(
            "15",
            fontSize = (sizeDp * 0.26).sp,
            fontWeight = FontWeight.Bold,
            color = Accent,
            modifier = Modifier.padding(top = (sizeDp * 0.1).dp),
        )
    }
}

/**
 * Whole speeds drop the decimal part, so 2.0 gives "2×", and fractional speeds keep it, so 1.25
 * gives "1.25×".
 */
private fun speedText(s: Float) = if (s == s.toInt().toFloat()) "${s.toInt()}×" else "${s}×".replace(".0×", "×")

/**
 * Text and border colour of the Mark as Not Heard button.
 */
internal val NotHeard = Color(0xFFE07B00)

/**
 * Gap between the Previous and Next buttons.
 */
internal val BtnGap = 12.dp

/** Previous / Next: the label over the neighbour's passage, a dash past either end. */
@Composable
fun RowScope.NavTalkButton(talk: Talk?, label: String, onClick: () -> Unit) {
    // Being a RowScope extension lets each button take weight(1f), so the two neighbours share the
    // row's width equally.
    OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = Secondary, fontSize = 13.sp)
            // Limited to one line so a long passage cannot make one button taller than the other.
            Text(talk?.passage ?: "—", color = Accent, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** A full-width button with an icon, a title and a line under it. */
@Composable
fun ActionButton(icon: ImageVector, title: String, subtitle: String, colors: ButtonColors, onClick: () -> Unit) {
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = colors, contentPadding = PaddingValues(16.dp),
    ) {
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        // Weighted so the title and subtitle take all the width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            Text(subtitle, fontSize = 13.sp)
        }
    }
}

/** Marks a listen recorded on this device. */
@Composable
fun DeviceChip() {
    // A small rounded pill on the screen background colour, placed before the remove button on a
    // listen row.
    Text(
        "This device", color = Secondary, fontSize = 12.sp,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(ScreenBg).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Hands a collection's podcast feed to the app that opens it. */
object FeedImport {
    /**
     * Builds the feed address from Store.websiteURLString, the feeds path and the collection name
     * with an .rss suffix, then lets the system pick an app that handles that URI.
     */
    fun openFeedInPodcastApp(context: Context, collection: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Store.websiteURLString}/feeds/$collection.rss")))
    }
}
