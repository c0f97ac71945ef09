/*
 * Drives downloads through the UI and the Downloads object. TalkServer serves a 10-second mp3 of
 * 39,888 bytes for each talk, and AppHost caches its address. Latches hold a body at half, so a
 * download can be watched mid-way, cancelled, or cut off. The checks read Downloads.data, the
 * files in filesDir's downloads folder and the server's hit counts. TalkServer is the outermost
 * rule, so its port exists before AppHost and the activity start.
 */
package com.quarero.growingchristians

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The talk page's download row, the book menu, the Downloads screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DownloadsTest {
    private val host = AppHost()
    private val server = TalkServer()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(host).around(app)

    private val audio = mp3(10)
    private val dir get() = File(host.app.filesDir, "downloads")
    private fun talk(slug: String) = Catalog.talk(slug)!!
    /**
     * Serves the audio at /slug.mp3 and stores that URL as the talk's cached address, so the app
     * finds it already set.
     */
    private fun serve(slug: String, status: Int = 200, stopAt: Int = audio.size, resume: CountDownLatch? = null) =
        host.audioAt(slug, server.serve("/$slug.mp3", audio, status, stopAt, resume))

    @Test fun theTalkPageDownloadsWithProgressThenRemoves() {
        val resume = CountDownLatch(1)
        // The body stops at half until resume opens, so progress stalls near 50%.
        serve("genesis-1", stopAt = audio.size / 2, resume = resume)
        app.click("In the Beginning")
        app.click("Download for Offline")
        host.waitFor("half") { Downloads.data.value.progress > 0.4f }
        // The expected text is built from the same progress value, truncated, so 0.5 must show as
        // "Downloading… 50%".
        app.waitForText("Downloading… ${(Downloads.data.value.progress * 100).toInt()}%")
        resume.countDown()
        // 39,888 bytes are expected to show as 40 KB once the file is complete.
        app.waitForText("40 KB")
        app.onNodeWithText("Downloaded").assertExists()
        // The full length on disk shows that the held-back half arrived after the latch opened.
        assertEquals(audio.size.toLong(), File(dir, "genesis-1.mp3").length())
        app.click("Remove")
        app.waitForText("Download for Offline")
        assertFalse(File(dir, "genesis-1.mp3").exists())
    }

    @Test fun oneAtATimeAndCancelWhileWaitingOrDownloading() {
        val resume = CountDownLatch(1)
        // Genesis-1 is held at half, so it keeps the single download slot while genesis-3 waits.
        serve("genesis-1", stopAt = audio.size / 2, resume = resume)
        serve("genesis-3")
        Downloads.download(talk("genesis-1"))
        app.click("Genesis")
        app.click("The Fall")
        app.click("Download for Offline")
        app.waitForText("Waiting to download…")
        // No request for genesis-3 shows it waited in the queue and didn't start alongside
        // genesis-1.
        assertNull(server.hits["/genesis-3.mp3"])
        app.click("Cancel")
        app.waitForText("Download for Offline")
        repeat(2) { app.onNodeWithContentDescription("Back").performClick(); app.waitForIdle() }
        app.click("In the Beginning")
        app.waitForText("Downloading…", substring = true)
        // Cancels while the body is still held, then opens the latch so the server can finish
        // writing. After that, no queue entry, failure or file may remain.
        app.click("Cancel")
        resume.countDown()
        app.waitForText("Download for Offline")
        assertTrue(Downloads.data.value.let { it.queue.isEmpty() && it.failed.isEmpty() && it.files.isEmpty() })
        assertFalse(File(dir, "genesis-1.mp3").exists())
    }

    @Test fun aServerErrorOffersTryAgainWhichWorks() {
        serve("genesis-1", status = 500)
        app.click("In the Beginning")
        app.click("Download for Offline")
        app.waitForText("Download failed — Try Again")
        // Serving the path again with a 200 is what lets the retry succeed.
        serve("genesis-1")
        app.click("Download failed — Try Again")
        app.waitForText("40 KB")
    }

    @Test fun aCutOffBodyLeavesNoFileAndANewStartKeepsOnlyFinishedFiles() {
        // With no latch, the server closes after half of the declared length, so the download must
        // fail.
        serve("genesis-1", stopAt = audio.size / 2)
        Downloads.download(talk("genesis-1"))
        host.waitFor("the failure") { "genesis-1" in Downloads.data.value.failed }
        // A cut-off download leaves nothing behind in the folder.
        assertEquals(listOf<String>(), dir.list()!!.toList())

        File(dir, "genesis-3.part").writeBytes(audio)
        File(dir, "genesis-12.mp3").writeBytes(audio)
        // Start-up runs again over a hand-made unfinished .part file and a complete .mp3. Only the
        // .mp3 may survive, and it counts as downloaded at its size.
        Downloads.init(host.app)
        assertEquals(listOf("genesis-12.mp3"), dir.list()!!.toList())
        assertEquals(DownloadState.Downloaded(audio.size.toLong()), Downloads.data.value.state("genesis-12"))
    }

    @Test fun theBookMenuDownloadsUnheardOrAllAndRemoves() {
        for (slug in listOf("psalm-1", "psalm-23", "psalm-51")) serve(slug)
        // With psalm-1 heard, Download Unheard counts two of the three talks.
        host.db { insertListen(ListenEntity(slug = "psalm-1", date = System.currentTimeMillis())) }
        // Waiting for this text makes sure the new listen has reached the screen before the menu
        // opens.
        app.waitForText("1 of 12")
        app.click("Psalms")
        app.onNodeWithContentDescription("Downloads").performClick()
        // Nothing is downloaded yet, so no remove option appears.
        app.onNodeWithText("Remove Downloads", substring = true).assertDoesNotExist()
        app.onNodeWithText("Download Whole Book (3)").assertExists()
        app.onNodeWithText("Download Unheard (2)").performClick()
        host.waitFor("two downloads") { Downloads.data.value.files.keys == setOf("psalm-23", "psalm-51") }
        app.onNode(hasText("Psalm 23") and hasContentDescription("Downloaded")).assertExists()
        app.onNode(hasText("Psalm 1") and hasContentDescription("Downloaded")).assertDoesNotExist()
        app.onNodeWithContentDescription("Downloads").performClick()
        app.onNodeWithText("Remove Downloads (2)").performClick()
        host.waitFor("none left") { Downloads.data.value.files.isEmpty() }

        host.db { for (slug in listOf("psalm-23", "psalm-51")) insertListen(ListenEntity(slug = slug, date = System.currentTimeMillis())) }
        // All three talks are now heard, so Download Unheard shows 0 and is disabled, while the
        // whole book still counts 3.
        app.waitForText("3 of 3")
        app.onNodeWithContentDescription("Downloads").performClick()
        app.onNodeWithText("Download Unheard (0)").assertIsNotEnabled()
        app.onNodeWithText("Download Whole Book (3)").performClick()
        host.waitFor("the whole book") { Downloads.data.value.files.size == 3 }
    }

    @Test fun theDownloadsScreenNamesPendingTalksCancelsAllDeletesOneOrAllAndOpensATalk() {
        for (slug in listOf("genesis-1", "genesis-3")) serve(slug)
        val resume = CountDownLatch(1)
        serve("psalm-1", stopAt = audio.size / 2, resume = resume)
        Downloads.download(listOf(talk("genesis-1"), talk("genesis-3")))
        host.waitFor("two downloads") { Downloads.data.value.files.size == 2 }
        app.tab("About")
        // Two files of 39,888 bytes make 79,776 bytes, expected as 80 KB.
        app.waitForText("2 · 80 KB")
        // The one switch on the tab turns auto-remove off. Re-running init then reads the setting
        // back, which shows the change was saved.
        app.onNode(isToggleable()).performClick()
        Downloads.init(host.app)
        assertFalse(Downloads.data.value.autoRemove)
        // Psalm-1 is held at half and psalm-23 waits behind it, so the screen lists two pending
        // talks.
        Downloads.download(listOf(talk("psalm-1"), talk("psalm-23")))

        app.click("Manage Downloads")
        app.waitForText("Downloading (2)")
        for (passage in listOf("Psalm 1", "Psalm 23")) app.onNodeWithText(passage).assertExists()
        // The first tap asks for confirmation and the second confirms. The latch then opens, so
        // the held request can end.
        app.click("Cancel all")
        app.onNodeWithText("Cancel All").performClick()
        resume.countDown()
        app.waitUntil(5000) { app.onAllNodesWithText("Downloading (2)").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("Downloaded · 80 KB").assertExists()
        // A long press on a downloaded row deletes that file, leaving 40 KB and one file in the
        // folder.
        app.onNodeWithText("Genesis 1:1-31").performTouchInput { longClick() }
        app.waitForText("Downloaded · 40 KB")
        app.onNodeWithText("Genesis 1:1-31").assertDoesNotExist()
        app.onNode(hasText("Genesis 3:1-24") and hasText("40 KB")).assertExists()
        assertEquals(listOf("genesis-3.mp3"), dir.list()!!.toList())
        app.click("Delete All")
        app.onNodeWithText("Delete").performClick()
        app.waitForText("Nothing saved yet", substring = true)
        assertEquals(listOf<String>(), dir.list()!!.toList())

        // A download finished while the empty screen is open shows up there, and tapping it opens
        // the talk page.
        serve("john-1")
        Downloads.download(talk("john-1"))
        app.waitForText("John 1:1-18")
        app.onNodeWithText("John 1:1-18").performClick()
        app.waitForText("The Word Became Flesh")
    }
}
