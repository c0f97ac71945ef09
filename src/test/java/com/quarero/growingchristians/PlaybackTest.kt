/*
 * Plays real mp3 bodies from TalkServer through PlaybackService while stepping the fake clock with
 * AppHost.advance, then reads AudioPlayer.state and Store.snapshot. Positions are compared within
 * 1.5 s, because loading runs on real threads between clock steps. The cases cover the on-screen
 * controls, the position saved on pause, the natural end, auto-removal of a finished download,
 * playback from a downloaded file, and the two error messages.
 */
package com.quarero.growingchristians

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.quarero.growingchristians.ui.timeText
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Playback through PlaybackService, saving and finishing, the audio address. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackTest {
    private val host = AppHost()
    private val server = TalkServer()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(host).around(app)

    /**
     * A getter re-reads the state on every use; a val would keep the first value.
     */
    private val player get() = AudioPlayer.state.value
    private val genesis1 get() = Catalog.talk("genesis-1")!!

    private fun tap(description: String) {
        // Takes the first match, since onAllNodes doesn't fail when a description shows up in more
        // than one place.
        app.onAllNodesWithContentDescription(description)[0].performClick()
        app.waitForIdle()
    }

    private fun assertNear(expected: Long, actual: Long) =
        assertTrue("$actual is not near $expected", abs(expected - actual) <= 1500)

    private fun playUntil(ms: Long) = host.waitFor("position $ms") { player.positionMs >= ms }

    @Test fun playFromTheTalkScreenWithItsControlsAndTheMiniPlayer() {
        // mp3(120) is 3,333 frames of 36 ms, just under 120 s, so the duration is checked near
        // 120,000.
        host.audioAt("genesis-1", server.serve("/g1.mp3", mp3(120)))
        app.click("In the Beginning")
        app.onNodeWithText("Play").performClick()
        host.waitFor("playing") { player.isPlaying && player.durationMs > 0 }
        assertNear(120_000, player.durationMs)

        var at = player.positionMs
        tap("Forward 30 seconds")
        assertNear(at + 30_000, player.positionMs)
        // The slider's SetProgress value is taken in milliseconds here: setting 60000 leaves the
        // position near 60,000.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60_000f) }
        host.advance(500)
        assertNear(60_000, player.positionMs)

        app.onNodeWithText("Speed 1×").performClick()
        app.onNodeWithText("1.5×").performClick()
        app.waitForIdle()
        at = player.positionMs
        host.advance(2000)
        // At 1.5×, two seconds of clock should move the position about 3,000 ms.
        assertNear(at + 3000, player.positionMs)

        app.tab("Progress")
        app.onNodeWithText("Genesis 1:1-31").assertExists()
        app.onNodeWithText("In the Beginning").assertExists()
        tap("Pause")
        host.waitFor("paused") { !player.isPlaying }
        tap("Play")
        host.waitFor("playing again") { player.isPlaying }
        at = player.positionMs
        tap("Back 15 seconds")
        assertNear(at - 15_000, player.positionMs)
        app.onNodeWithText("In the Beginning").performClick()
        app.waitForText("God speaks", substring = true)

        host.clearPlayerState()
        // Resetting the state and running init again shows the 1.5× speed was saved and read back.
        AudioPlayer.init(host.app)
        assertEquals(1.5f, player.speed)
    }

    @Test fun pausingSavesTheSpotAndPlayResumesThere() {
        host.audioAt("genesis-1", server.serve("/g1.mp3", mp3(120)))
        host.audioAt("genesis-3", server.serve("/g3.mp3", mp3(120)))
        app.click("In the Beginning")
        app.onNodeWithText("Play").performClick()
        playUntil(20_000)
        // Waits for a save made during play before pausing, then for the save on pause at 20 s or
        // more.
        host.waitFor("a save while playing") { (Store.snapshot.value.progress(genesis1)?.positionMs ?: 0) >= 10_000 }
        tap("Pause")
        host.waitFor("the spot saved") { (Store.snapshot.value.progress(genesis1)?.positionMs ?: 0) >= 20_000 }
        val saved = Store.snapshot.value.progress(genesis1)!!.positionMs

        // Another talk plays first, so Resume has to come from the saved position and not from the
        // player's current one.
        AudioPlayer.play(Catalog.talk("genesis-3")!!)
        host.waitFor("another talk playing") { player.current?.slug == "genesis-3" && player.isPlaying }
        tap("Back")
        app.click("In the Beginning")
        app.onNodeWithText("Resume").assertExists()
        app.onNodeWithText("from ${timeText(saved)}").assertExists()
        app.onNodeWithText("Resume").performClick()
        host.waitFor("genesis-1 playing") { player.current?.slug == "genesis-1" && player.positionMs > 5000 }
        assertNear(saved, player.positionMs)
    }

    @Test fun theNaturalEndRecordsOneListenAndRewinds() {
        // A 20-second file: jumping forward 30 s passes the end, which should record one listen,
        // stop and rewind to zero.
        host.audioAt("genesis-1", server.serve("/g1.mp3", mp3(20)))
        app.click("In the Beginning")
        app.onNodeWithText("Play").performClick()
        host.waitFor("playing") { player.isPlaying && player.durationMs > 0 }
        tap("Forward 30 seconds")
        host.waitFor("a listen") { Store.snapshot.value.timesHeard(genesis1) == 1 }
        host.waitFor("back at the start") { !player.isPlaying && player.positionMs == 0L }
        // One more second of clock must not record the end a second time.
        host.advance(1000)
        app.waitForIdle()
        assertEquals(1, Store.snapshot.value.timesHeard(genesis1))
        assertEquals(0L, Store.snapshot.value.progress(genesis1)!!.positionMs)
        app.scrollTo("Mark as Not Heard")
        app.onNodeWithText("Not heard yet").assertDoesNotExist()
    }

    @Test fun finishingADownloadedTalkDeletesItsFileWhenAutoRemoveIsOn() {
        // Auto-remove is left at its starting value here, so finishing the talk is what should
        // delete the file and stop the player.
        host.audioAt("genesis-1", server.serve("/g1.mp3", mp3(20)))
        Downloads.download(genesis1)
        host.waitFor("downloaded") { Downloads.isDownloaded("genesis-1") }
        val file = Downloads.localFile("genesis-1")!!
        app.click("In the Beginning")
        app.onNodeWithText("Play").performClick()
        host.waitFor("playing") { player.isPlaying && player.durationMs > 0 }
        tap("Forward 30 seconds")
        host.waitFor("a listen") { Store.snapshot.value.timesHeard(genesis1) == 1 }
        host.waitFor("the file removed") { !Downloads.isDownloaded("genesis-1") }
        assertFalse(file.exists())
        assertFalse(player.isPlaying)
    }

    @Test fun aDownloadedTalkPlaysFromItsFileFromUpNext() {
        host.audioAt("genesis-1", server.serve("/g1.mp3", mp3(60)))
        Downloads.download(genesis1)
        host.waitFor("downloaded") { Downloads.isDownloaded("genesis-1") }
        // The hit count taken after the download must stay the same while the talk plays, which
        // shows playback reads the file.
        val fetched = server.hits["/g1.mp3"]
        tap("Play")
        host.waitFor("playing") { player.isPlaying && player.durationMs > 0 }
        playUntil(1000)
        assertEquals(fetched, server.hits["/g1.mp3"])
    }

    @Test fun noAddressShowsTheErrorOnTheTalkScreen() {
        // No address is cached for this talk, and the test expects the couldn't-find-the-audio
        // message.
        app.click("In the Beginning")
        app.onNodeWithText("Play").performClick()
        host.waitFor("the error") { player.error != null }
        app.waitForIdle()
        app.onNodeWithText("Couldn't find the audio for this talk. Check your internet connection.").assertExists()
        assertFalse(player.isPlaying)
    }

    @Test fun anAddressThatFailsShowsThePlaybackError() {
        // The address is cached, but the server answers 404 with no body, so the playback error is
        // expected instead.
        host.audioAt("genesis-1", server.serve("/missing.mp3", ByteArray(0), status = 404))
        app.click("In the Beginning")
        app.onNodeWithText("Play").performClick()
        host.waitFor("the error") { player.error != null }
        app.waitForText("This talk couldn't be played. Check your internet connection.")
    }
}
