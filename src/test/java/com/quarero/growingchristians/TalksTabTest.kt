/*
 * Exercises the Talks tab through MainActivity on a fixed phone-sized screen, with AppHost giving
 * each test an empty database. Rows are written straight into the database before the screen
 * settles, then waitForText holds until the snapshot reaches the UI. The checks cover the
 * overview's round ring, continue and up-next cards, the search that needs every word, and a
 * book's screen with its marks and counts.
 */
package com.quarero.growingchristians

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Talks tab's overview, its search and a book's screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TalksTabTest {
    private val host = AppHost()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /**
     * Taken once per test instance, so every row inserted in a test is dated relative to the same
     * moment.
     */
    private val now = System.currentTimeMillis()

    @Test fun theOverviewShowsTheRoundContinueListeningUpNextAndTheBooks() {
        host.db {
            insertListen(ListenEntity(slug = "genesis-1", date = now - 60_000))
            upsertProgress(ProgressEntity("psalm-1", positionMs = 30_000, durationMs = 120_000, lastPlayed = now))
        }
        app.waitForText("CONTINUE LISTENING")
        // One heard talk out of 12 is 8.3%, shown as "8%".
        app.onNodeWithText("8%").assertExists()
        app.onNodeWithText("1 of 12").assertExists()
        app.onNode(hasText("CONTINUE LISTENING") and hasText("Psalm 1")).assertExists()
        // Genesis 3 comes up next because Genesis 1 is heard this round.
        app.onNode(hasText("UP NEXT") and hasText("Genesis 3:1-24")).assertExists()
        app.onNode(hasText("Genesis") and hasText("1 of 3")).assertExists()
        // The Psalms row is below the first screen, so it is scrolled into view before the click.
        app.scrollTo("Psalms")
        app.onNodeWithText("Psalms").performClick()
        app.waitForText("Psalm 23")
        app.onNodeWithContentDescription("Back").assertExists()
    }

    @Test fun searchNeedsEveryWordAndClearingReturnsToTheOverview() {
        val field = app.onNode(hasSetTextAction())
        // Matching ignores case, and only John 15:1-17 carries both words, so John 3 and the
        // testament headings drop out.
        field.performTextInput("JOHN vine")
        app.waitForText("John 15:1-17")
        app.onNodeWithText("John 3:1-21").assertDoesNotExist()
        app.onNodeWithText("Old Testament").assertDoesNotExist()
        field.performTextReplacement("zzz")
        app.waitForText("No results for \"zzz\"")
        // Clearing the query brings back the overview with its testament headings.
        app.onNodeWithContentDescription("Clear").performClick()
        app.waitForText("Old Testament")
    }

    @Test fun aBookShowsItsRingNextTalkMarksAndCounts() {
        // Two listens of one talk show "×2" on its row, yet the book's ring still counts a single
        // heard talk, "1 of 3".
        host.db {
            insertListen(ListenEntity(slug = "genesis-1", date = now - 86_400_000))
            insertListen(ListenEntity(slug = "genesis-1", date = now - 60_000))
            upsertProgress(ProgressEntity("genesis-3", positionMs = 30_000, durationMs = 120_000, lastPlayed = now))
        }
        // Waiting for the overview's ring ensures the inserted rows are on screen before the book
        // is opened.
        app.waitForText("1 of 12")
        app.onNodeWithText("Genesis").performClick()
        app.waitForText("NEXT IN GENESIS")
        app.onNodeWithText("1 of 3").assertExists()
        // A talk partway through is still not heard, so Genesis 3 stays next in the book.
        app.onNode(hasText("NEXT IN GENESIS") and hasText("Genesis 3:1-24")).assertExists()
        app.onNode(hasText("Genesis 1:1-31") and hasContentDescription("Heard") and hasText("×2")).assertExists()
        app.onNode(hasText("Genesis 3:1-24") and hasContentDescription("Partway")).assertExists()
        app.onNode(hasText("Genesis 12:1-9") and hasContentDescription("Not heard")).assertExists()
        app.onNodeWithText("Heard ", substring = true).assertExists()
        app.onNodeWithContentDescription("Back").performClick()
        app.waitForText("Old Testament")
    }
}
