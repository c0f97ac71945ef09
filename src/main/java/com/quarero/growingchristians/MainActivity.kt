/*
 * Hosts the whole Compose UI in one activity: AppRoot builds a Scaffold whose bottom bar stacks a
 * mini-player over the tab bar, around a NavHost with the tab routes talks, progress, history and
 * about, plus pushed downloads, book and talk screens. Talks and books travel between screens as
 * slugs inside route strings and are looked up again in Catalog when their destination composes.
 * The mini-player reads AudioPlayer's state flow and sends play, pause and skip calls straight
 * back to AudioPlayer.
 */
package com.quarero.growingchristians

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.quarero.growingchristians.ui.AboutScreen
import com.quarero.growingchristians.ui.Accent
import com.quarero.growingchristians.ui.BookScreen
import com.quarero.growingchristians.ui.Divider
import com.quarero.growingchristians.ui.DownloadsScreen
import com.quarero.growingchristians.ui.GrowingTheme
import com.quarero.growingchristians.ui.HistoryScreen
import com.quarero.growingchristians.ui.ProgressScreen
import com.quarero.growingchristians.ui.Replay15
import com.quarero.growingchristians.ui.ScreenBg
import com.quarero.growingchristians.ui.Secondary
import com.quarero.growingchristians.ui.TalkScreen
import com.quarero.growingchristians.ui.TalksScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This runs on every creation of the activity, so recreating it after a configuration
        // change calls connect again.
        AudioPlayer.connect()
        setContent { GrowingTheme { AppRoot() } }
    }
}

// MARK: - Navigation root

@Composable
internal fun AppRoot() {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // rememberSaveable keeps the highlighted tab across configuration changes and process
    // recreation; it starts on talks, matching the NavHost startDestination.
    var lastTab by rememberSaveable { mutableStateOf(Tab.TALKS.route) }

    // Remember the last top-level tab so the tab bar keeps it highlighted
    // while a pushed screen is showing.
    LaunchedEffect(backStack) {
        // A null entry or null route leaves lastTab unchanged; pushed routes such as the pattern
        // "talk/{slug}" match no tab, so the tab that was highlighted before stays highlighted.
        val route = backStack?.destination?.route ?: return@LaunchedEffect
        if (Tab.entries.any { it.route == route }) lastTab = route
    }

    // launchSingleTop keeps a talk screen that is already on top from getting a second copy
    // stacked on it, for example when the mini-player is tapped while that talk is showing.
    val navigateTalk: (Talk) -> Unit = { talk ->
        nav.navigate("talk/${talk.slug}") { launchSingleTop = true }
    }
    // Book navigation has no single-top flag, so opening a book from its own screen would push
    // another entry.
    val navigateBook: (Book) -> Unit = { book ->
        nav.navigate("book/${book.slug}")
    }

    Scaffold(
        containerColor = ScreenBg,
        bottomBar = {
            Column {
                MiniPlayer(onOpen = navigateTalk)
                NavigationBar(
                    containerColor = Color(0xFFF9F9F9),
                    tonalElevation = 0.dp,
                ) {
                    Tab.values().forEach { tab ->
                        NavigationBarItem(
                            selected = lastTab == tab.route,
                            onClick = { selectTab(nav, tab.route) },
                            icon = { Icon(tab.icon, contentDescription = tab.label) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = Tab.TALKS.route,
            modifier = Modifier
                .padding(padding)
                .background(ScreenBg),
        ) {
            // Every Tab route must name one of these destinations, because selectTab navigates by
            // tab.route and lastTab compares raw route strings.
            composable("talks") {
                TalksScreen(openBook = navigateBook, openTalk = navigateTalk)
            }
            composable("progress") { ProgressScreen() }
            composable("history") { HistoryScreen(openTalk = navigateTalk) }
            // Downloads is pushed onto the current stack rather than switched to as a tab, so back
            // pops it and returns to the about screen.
            composable("about") { AboutScreen(onOpenDownloads = { nav.navigate("downloads") }) }

            // Pushed screens.
            composable("downloads") { DownloadsScreen(openTalk = navigateTalk, onBack = { nav.popBackStack() }) }
            // A missing argument becomes an empty slug; if Catalog.book returns null, this
            // destination composes nothing, not even a back button.
            composable("book/{slug}") { entry ->
                val slug = entry.arguments?.getString("slug").orEmpty()
                Catalog.book(slug)?.let { BookScreen(it, onBack = { nav.popBackStack() }, openTalk = navigateTalk) }
            }
            // Same lookup as books: an unknown slug leaves an empty screen on the stack.
            composable("talk/{slug}") { entry ->
                val slug = entry.arguments?.getString("slug").orEmpty()
                Catalog.talk(slug)?.let { TalkScreen(it, onBack = { nav.popBackStack() }, openTalk = navigateTalk) }
            }
        }
    }
}

// Switches to a top-level tab, saving and restoring each tab's own back stack.
private fun selectTab(nav: NavHostController, route: String) {
    // popUpTo the start destination clears everything above talks before the tab is pushed, so
    // back from any tab goes to talks and then leaves the app; saveState stores the popped entries
    // so restoreState can bring them back when that tab is chosen again.
    nav.navigate(route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // Single-top stops a duplicate entry when the chosen tab is already on top, such as
        // tapping the current tab.
        launchSingleTop = true
        restoreState = true
    }
}

// MARK: - Mini-player (above the tab bar)

@Composable
private fun MiniPlayer(onOpen: (Talk) -> Unit) {
    // collectAsStateWithLifecycle collects only while the activity is at least STARTED, and
    // recomposes on each new player state.
    val state by AudioPlayer.state.collectAsStateWithLifecycle()
    // With no current talk the function returns before drawing, so the bottom bar shows only the
    // tab bar.
    val current = state.current ?: return

    // The progress bar's fraction is positionMs / durationMs: 90 000 of 360 000 ms gives 0.25, and
    // a duration of 0 or less shows an empty bar rather than dividing by zero.
    Column(modifier = Modifier.background(Color(0xFFF9F9F9))) {
        // Hairline progress along the very top edge.
        LinearProgressIndicator(
            progress = { if (state.durationMs > 0) state.positionMs.toFloat() / state.durationMs else 0f },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = Accent,
            trackColor = Divider,
        )
        // A tap on the row opens the current talk through navigateTalk; the icon buttons take
        // their own clicks instead.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(current) }
                .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width left after the spinner and buttons, so a
            // long title is ellipsized rather than pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(current.passage, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(current.title, fontSize = 14.sp, color = Secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The spinner is shown next to the play button while loading, not in place of it.
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            }
            // Passes -15 000 ms to AudioPlayer.skip, matching the 15-second replay icon.
            IconButton(onClick = { AudioPlayer.skip(-15_000) }) {
                Replay15(sizeDp = 28)
            }
            IconButton(onClick = { AudioPlayer.togglePlayPause() }) {
                // Both the icon and its spoken label follow isPlaying, so they name the action a
                // tap will take.
                Icon(
                    imageVector = if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (state.isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(34.dp),
                    tint = Accent,
                )
            }
        }
    }
}
