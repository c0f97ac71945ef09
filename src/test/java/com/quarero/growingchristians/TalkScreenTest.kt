/*
 * Drives one talk's page through MainActivity while AppHost supplies a fresh app and database. It
 * covers moving to neighbouring talks across books, the outgoing page and feed intents, and
 * marking listens on chosen dates. It also covers removing a listen, marking not heard, and notes
 * saving as they are typed. Checks read Store.snapshot through waitFor, because every change is
 * written asynchronously.
 */
package com.quarero.growingchristians

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A talk's page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TalkScreenTest {
    private val host = AppHost()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    private val snap get() = Store.snapshot.value
    private val genesis1 get() = Catalog.talk("genesis-1")!!

    /**
     * Robolectric keeps started intents in a queue, and each call takes the next one, so calls
     * must follow the clicks in order.
     */
    private fun nextIntent(): Intent = shadowOf(app.activity).nextStartedActivity

    /**
     * Previous on the first talk leaves the page as it was. Three presses of Next walk Genesis 1,
     * 3 and 12 and then cross into Psalms at "Two Ways".
     */
    @Test fun headerNeighboursAcrossBooksAndTheLinksOut() {
        app.click("In the Beginning")
        app.waitForText("God speaks", substring = true)
        // Compares vertical positions so the title is proven to sit above the summary.
        val top = { text: String -> app.onNodeWithText(text, substring = true).getBoundsInRoot().top }
        assertTrue(top("In the Beginning") < top("God speaks"))
        app.click("Previous")
        app.onNodeWithText("God speaks", substring = true).assertExists()
        app.click("Next")
        app.waitForText("The Fall")
        app.onNodeWithText("Not heard yet this round.").assertExists()
        app.click("Next")
        app.click("Next")
        app.waitForText("Two Ways")
        app.click("Open This Talk's Page")
        assertEquals("https://talkpages.example/#/talk/psalm-1", nextIntent().data.toString())
        app.click("Subscribe")
        nextIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://talkpages.example/feeds/psalms.rss", it.data.toString())
        }
    }

    /**
     * Setting the default to null restores the JVM's original zone, so the zone forced below does
     * not leak into other tests.
     */
    @After fun systemZone() = TimeZone.setDefault(null)

    @Test fun markAsHeardOnAPastDayThenRemoveOneAndMarkAsNotHeard() {
        // A zone whose day is not the UTC day: the picker must still open on today's local date.
        TimeZone.setDefault(TimeZone.getTimeZone(if (LocalTime.now(ZoneOffset.UTC).hour >= 11) "Etc/GMT-14" else "Etc/GMT+12"))
        val day = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy")
        val thisMonth = LocalDate.now().withDayOfMonth(1)
        app.click("In the Beginning")
        app.click("Mark as Heard")
        app.onNodeWithContentDescription("Change to next month").performClick()
        app.waitForIdle()
        // The first day of next month is disabled, so no future date can be picked.
        app.onNodeWithText(day.format(thisMonth.plusMonths(1))).assertIsNotEnabled()
        // Two steps back from next month reach last month, where its first day is chosen.
        repeat(2) { app.onNodeWithContentDescription("Change to previous month").performClick(); app.waitForIdle() }
        app.onNodeWithText(day.format(thisMonth.minusMonths(1))).performClick()
        app.onNodeWithText("OK").performClick()
        host.waitFor("one listen") { snap.timesHeard(genesis1) == 1 }
        // The stored millisecond date, read in the local zone, must give back the day that was
        // picked.
        val heardOn = Instant.ofEpochMilli(snap.listens(genesis1)[0].date).atZone(ZoneId.systemDefault()).toLocalDate()
        assertEquals(thisMonth.minusMonths(1), heardOn)

        app.click("Mark as Heard")
        // Opening the picker again preselects today in the local zone.
        app.onNodeWithText(day.format(LocalDate.now()), substring = true).assertIsSelected()
        app.onNodeWithText("OK").performClick()
        host.waitFor("two listens") { snap.timesHeard(genesis1) == 2 }
        app.scrollTo("Mark as Not Heard")
        // The first remove button belongs to today's listen, since the one left afterward is last
        // month's.
        app.onAllNodesWithContentDescription("Remove listen")[0].performClick()
        app.onNodeWithText("Remove").performClick()
        host.waitFor("one listen left") { snap.timesHeard(genesis1) == 1 }
        assertEquals(heardOn, Instant.ofEpochMilli(snap.listens(genesis1)[0].date).atZone(ZoneId.systemDefault()).toLocalDate())

        // A saved spot is added so the check can see Mark as Not Heard reset it to zero along with
        // dropping the listens.
        host.db { upsertProgress(ProgressEntity("genesis-1", positionMs = 40_000, durationMs = 120_000)) }
        app.click("Mark as Not Heard")
        host.waitFor("not heard") { snap.timesHeard(genesis1) == 0 && snap.progress(genesis1)?.positionMs == 0L }
        app.waitForText("Not heard yet")
    }

    @Test fun notesSaveAsTypedAndComeBack() {
        app.click("In the Beginning")
        // The page's list is scrolled until the text field is composed and can take input.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        app.onNode(hasSetTextAction()).performTextInput("Light first.")
        // The notes are stored with no save button pressed.
        host.waitFor("the notes saved") { snap.progress(genesis1)?.notes == "Light first." }
        app.onNodeWithContentDescription("Back").performClick()
        app.click("In the Beginning")
        // After leaving and reopening the page, the typed text is found again.
        app.scrollTo("Light first.")
    }
}
