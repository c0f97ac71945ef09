/*
 * Renders the Talks tab and a single book's screen as Compose lists, collecting Store.snapshot and
 * AudioPlayer.state as lifecycle-aware state so both recompose whenever either flow emits a new
 * value. TalksScreen shows a progress card and the books grouped by testament while the search
 * text is blank, and a filtered list of talks once something is typed. Navigation leaves through
 * the openBook and openTalk callbacks. Only UpNextRow's round button drives AudioPlayer directly.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quarero.growingchristians.AudioPlayer
import com.quarero.growingchristians.Book
import com.quarero.growingchristians.Catalog
import com.quarero.growingchristians.PlayerState
import com.quarero.growingchristians.Store
import com.quarero.growingchristians.Talk
import com.quarero.growingchristians.Testament

/**
 * The Talks tab — a graphical course of study: your progress, what's next, and the library.
 */
@Composable
fun TalksScreen(openBook: (Book) -> Unit, openTalk: (Talk) -> Unit) {
    // Everything below is derived from this snapshot on each recomposition, so progress counts and
    // the next talks update as soon as the store emits.
    val snap by Store.snapshot.collectAsStateWithLifecycle()
    val player by AudioPlayer.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed query across configuration changes, so a rotation does not
    // drop the user back to the overview.
    var search by rememberSaveable { mutableStateOf("") }
    // The same catalog list feeds both the overall progress card and the search, so both cover the
    // same set of talks.
    val all = Catalog.allTalks

    LazyColumn(Modifier.fillMaxSize().background(ScreenBg), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { Text("Talks", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 34.sp, fontWeight = FontWeight.Bold) }
        item { SearchField(search) { search = it } }

        // isBlank treats text that is only spaces as no search, so typing spaces alone still shows
        // the overview.
        if (search.isBlank()) {
            // The graphical overview.
            val continueTalk = snap.continueTalk
            // Don't offer the talk being continued a second time as "up next".
            val nextUp = snap.nextUnheard(all)?.takeIf { it.slug != continueTalk?.slug }
            // listOfNotNull drops the continue and up-next rows when their talk is null, so the
            // card shows only CourseOverview when neither exists. The title falls back to "Your
            // Progress" when there is no round.
            card(snap.round?.let { "Round ${it.number}" } ?: "Your Progress",
                rows = listOfNotNull(
                    { CourseOverview(snap, all) },
                    continueTalk?.let { { UpNextRow("Continue listening", it, player, openTalk) } },
                    nextUp?.let { { UpNextRow("Up next", it, player, openTalk) } },
                ),
            )
            // Testaments appear in enum declaration order, each as its own group whose rows are
            // keyed by book slug.
            for (testament in Testament.entries) {
                group(Catalog.books(testament), header = testament.title, key = { it.slug }, onClick = openBook, rowPadding = 8.dp) { book ->
                    BookRow(book, snap.heardCount(book.talks))
                }
            }
        } else {
            // Search results: every search word must appear in the passage or title.
            val query = search.lowercase()
            // Splitting on single spaces leaves empty strings between repeated spaces; filtering
            // removes them, so "john  3" becomes the terms john and 3.
            val terms = query.split(" ").filter { it.isNotBlank() }
            // Both sides are lowercased, so matching ignores case, and terms may match in any
            // order. For example, "3 john" matches a talk whose passage contains "John 3". Only
            // the first 200 matches in catalog order are kept.
            val results = all.filter { (it.passage + " " + it.title).lowercase().let { h -> terms.all { h.contains(it) } } }.take(200)
            // The message quotes the raw text as typed, not the lowercased query.
            if (results.isEmpty()) item { Text("No results for \"$search\"", Modifier.padding(16.dp), color = Secondary, style = MaterialTheme.typography.bodyMedium) }
            item { Spacer(Modifier.height(8.dp)) }
            // TalkRow receives the slug of the talk loaded in the player, or null when nothing is
            // loaded.
            group(results, key = { it.slug }, onClick = openTalk) { talk ->
                TalkRow(talk, snap, player.current?.slug)
            }
        }
    }
}

@Composable
private fun SearchField(text: String, onChange: (String) -> Unit) {
    // RoundedCornerShape(50) rounds each corner by 50 percent, which gives the 48dp-high field a
    // pill shape.
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(50)).background(Color(0xFFE3E3E8)).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, tint = Color(0xFF3C3C43))
        Spacer(Modifier.width(8.dp))
        // The Box stacks the placeholder under the text field, and the placeholder is drawn only
        // while the text is empty.
        Box(Modifier.weight(1f)) {
            if (text.isEmpty()) Text("Passage or title", color = Secondary, fontSize = 17.sp)
            BasicTextField(text, onChange, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(fontSize = 17.sp))
        }
        // The clear icon appears only when there is text. Tapping it sends an empty string through
        // onChange, which in TalksScreen resets the saved search and brings back the overview.
        if (text.isNotEmpty()) Icon(Icons.Filled.Cancel, "Clear", Modifier.size(20.dp).clickable { onChange("") }, tint = Secondary)
    }
}

@Composable
fun BookRow(book: Book, heard: Int) {
    val total = book.talks.size
    // Requiring total > 0 keeps a book with no talks from showing as finished. A count above the
    // total also fails the equality, so 12 of 12 is finished but 13 of 12 is not.
    val done = heard == total && total > 0
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(book.name, fontSize = 17.sp)
                if (done) { Spacer(Modifier.width(6.dp)); Icon(Icons.Filled.Verified, "Finished", Modifier.size(16.dp), tint = Gold) }
                Spacer(Modifier.weight(1f))
                Text("${formatCount(heard)} of ${formatCount(total)}", color = Secondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(5.dp))
            // Guarding on total avoids dividing by zero; for example, 3 heard of 12 draws the bar
            // a quarter full.
            LinearProgressIndicator(
                progress = { if (total > 0) heard.toFloat() / total else 0f },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)),
                color = if (done) Gold else Accent, trackColor = Color(0xFFE5E5EA), strokeCap = StrokeCap.Round,
            )
        }
        Spacer(Modifier.width(8.dp))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Tertiary)
    }
}

/** "Up next" / "Continue listening" mini row with a one-tap play button. */
@Composable
fun UpNextRow(label: String, talk: Talk, player: PlayerState, openTalk: (Talk) -> Unit) {
    // Talks are matched to the player by slug rather than by object identity.
    val isThis = player.current?.slug == talk.slug
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            Modifier.weight(1f).clickable { openTalk(talk) },
        ) {
            Text(label.uppercase(), color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            Text(talk.passage, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(talk.title, color = Secondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Tertiary, modifier = Modifier.clickable { openTalk(talk) })
        Spacer(Modifier.width(8.dp))
        // The pause icon shows only when this talk is loaded and also playing; a loaded but paused
        // talk shows play.
        val playing = isThis && player.isPlaying
        Icon(
            if (playing) Icons.Filled.PauseCircle else Icons.Filled.PlayCircle,
            if (playing) "Pause" else "Play",
            Modifier.size(48.dp).clip(RoundedCornerShape(50)).clickable {
                // For the loaded talk, a tap toggles play and pause; for any other talk, it starts
                // playback of that talk instead.
                if (isThis) AudioPlayer.togglePlayPause() else AudioPlayer.play(talk)
            },
            tint = Accent,
        )
    }
}

@Composable
fun BookScreen(book: Book, onBack: () -> Unit, openTalk: (Talk) -> Unit) {
    val snap by Store.snapshot.collectAsStateWithLifecycle()
    val player by AudioPlayer.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().background(ScreenBg)) {
        BackBar(book.name, onBack) {
            // This is recomputed from the current snapshot, so the download menu only ever
            // receives the book's talks that have not yet been heard.
            val remaining = book.talks.filterNot { snap.heard(it) }
            BookDownloadMenu(book, remaining)
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // This card has no title. The next-talk row is left out whenever nextUnheard returns
            // null for this book.
            card(rows = listOfNotNull(
                { CourseOverview(snap, book.talks) },
                snap.nextUnheard(book.talks)?.let { { UpNextRow("Next in ${book.name}", it, player, openTalk) } },
            ))
            // Talks are listed in the book's own order and keyed by slug.
            group(book.talks, header = "Talks", key = { it.slug }, onClick = openTalk) { talk ->
                TalkRow(talk, snap, player.current?.slug)
            }
        }
    }
}
