/*
 * Checks the Progress and History tabs against listens written straight into the database. One
 * test completes a round and starts the next, expecting the round-1 history kept and the new round
 * counting from round 1's finish. Another fixes today with a static mock of LocalDate.now to check
 * the This week count across a year boundary. A third fills History and checks month headings,
 * newest first, and opening a talk.
 */
package com.quarero.growingchristians

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Progress and History tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgressHistoryTest {
    private val host = AppHost()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /** Noon of that day in the device zone, as a listen's date. */
    private fun at(date: LocalDate) = date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Comparing the tops of bounds shows whether two nodes sit in the same row, or which one comes
     * first.
     */
    private fun top(text: String) = app.onNodeWithText(text).getBoundsInRoot().top

    @Test fun progressCountsTheRoundAndStartsTheNextKeepingHistory() {
        val now = System.currentTimeMillis()
        host.db {
            // One listen for every talk plus a second john-3 listen: the tab is expected to show
            // 12 of 12, and 13 listens are kept.
            for (talk in Catalog.allTalks) insertListen(ListenEntity(slug = talk.slug, date = now - 1000))
            insertListen(ListenEntity(slug = "john-3", date = now - 500))
        }
        app.tab("Progress")
        app.waitForText("12 / 12 (100%)")
        app.onNodeWithText("All talks for this round are done", substring = true).assertExists()
        assertEquals(2, app.onAllNodesWithText("6 / 6 (100%)").fetchSemanticsNodes().size)
        app.scrollTo("Talks heard more than once")
        assertEquals(4, app.onAllNodesWithText("13").fetchSemanticsNodes().size)
        app.scrollTo("Start Next Round")
        app.onNodeWithText("Start Next Round").performClick()
        app.onNodeWithText("Congratulations on finishing", substring = true).assertExists()
        app.onNodeWithText("Start Round 2").performClick()
        app.waitForText("0 / 12 (0%)")
        app.onNodeWithText("Round 2").assertExists()
        app.scrollTo("Past Rounds")
        app.onNodeWithText("Round 1 — ", substring = true).assertExists()
        assertEquals(13, Store.snapshot.value.allListens.size)
        // Every round after the first is expected to count from round 1's finish time.
        assertEquals(listOf(Store.snapshot.value.rounds[0].finishedAt), Store.snapshot.value.rounds.drop(1).map { it.countsFrom })
    }

    @Test fun thisWeekIsTheIsoWeekAcrossNewYear() {
        host.db {
            insertListen(ListenEntity(slug = "genesis-1", date = at(LocalDate.of(2026, 12, 28))))
            insertListen(ListenEntity(slug = "genesis-3", date = at(LocalDate.of(2026, 1, 1))))
        }
        // Friday 1 January 2027 falls in ISO week 53 of 2026, with Monday 28 December 2026.
        val today = LocalDate.of(2027, 1, 1)
        // CALLS_REAL_METHODS keeps LocalDate's other static methods real; only now() inside this
        // block returns today.
        mockStatic(LocalDate::class.java, CALLS_REAL_METHODS).use {
            it.`when`<LocalDate> { LocalDate.now() }.thenReturn(today)
            app.tab("Progress")
            app.scrollTo("All time")
            // Only the listen in today's ISO week may count, so the number beside This week must
            // read 1.
            assertEquals(top("This week"), top("1"))
        }
    }

    @Test fun historyListsEveryListenByMonthNewestFirstAndOpensTheTalk() {
        app.tab("History")
        // The empty message comes first; the tab then updates from the inserts without being
        // reopened.
        app.waitForText("Talks you listen to will show up here", substring = true)
        host.db {
            insertListen(ListenEntity(slug = "genesis-1", date = at(LocalDate.of(2026, 3, 10))))
            insertListen(ListenEntity(slug = "genesis-1", date = at(LocalDate.of(2026, 4, 2))))
            insertListen(ListenEntity(slug = "john-3", date = at(LocalDate.of(2026, 4, 20))))
        }
        app.waitForText("April 2026")
        assertTrue(top("April 2026") < top("Born Again"))
        assertTrue(top("Born Again") < top("March 2026"))
        // Both genesis-1 rows show its total of two listens.
        assertEquals(2, app.onAllNodesWithText("Heard 2 times").fetchSemanticsNodes().size)
        app.onNodeWithText("Mon").assertExists()
        app.onNodeWithText("Born Again").performClick()
        app.waitForText("John 3:1-21")
        app.onNodeWithContentDescription("Back").assertExists()
    }
}
