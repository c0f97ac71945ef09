/*
 * Checks the rules the screens depend on, each against hand-built data. Pure values such as
 * Snapshot, ProgressEntity, DownloadsData and the text formatters are checked directly. Store and
 * Catalog are checked through the database reached by AppHost.db and through audio pages served by
 * TalkServer. Because Store writes land asynchronously, those checks poll with waitFor instead of
 * reading once. Pages sends the app's https page fetches to the local server, so the audio lookup
 * never leaves the machine.
 */
package com.quarero.growingchristians

import android.content.Context
import com.quarero.growingchristians.ui.percentText
import com.quarero.growingchristians.ui.timeText
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens rest on: Snapshot, ProgressEntity, Store, Catalog, DownloadsData and the shown numbers. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val host = AppHost()
    private val server = TalkServer()
    /**
     * The server is the outer rule, so it is up before AppHost starts the app and is torn down
     * after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(host)

    private fun talk(slug: String) = Catalog.talk(slug)!!

    /**
     * With round 2 starting at t, genesis-3's only listen at t-1 falls in round 1, so it is
     * unheard, while genesis-1 counts two listens. psalm-51 is within its last ten seconds and
     * john-1 has no lastPlayed, so psalm-23, with the latest stamp left, is the talk to continue.
     */
    @Test fun aSnapshotCountsThisRoundsListensAndFindsWhatComesNext() {
        val t = 1_000_000L
        val snap = Snapshot(
            listOf(ListenEntity(1, "genesis-1", t - 1), ListenEntity(2, "genesis-1", t), ListenEntity(3, "genesis-3", t - 1)),
            listOf(
                ProgressEntity("psalm-1", 30_000, 120_000, lastPlayed = t),
                ProgressEntity("psalm-23", 30_000, 120_000, lastPlayed = t + 1),
                ProgressEntity("psalm-51", 115_000, 120_000, lastPlayed = t + 2),
                ProgressEntity("john-1", 30_000, 120_000),
            ),
            listOf(RoundEntity(1, DISTANT_PAST, 0, finishedAt = t), RoundEntity(2, t, t)),
        )
        assertTrue(snap.heard(talk("genesis-1")))
        assertFalse(snap.heard(talk("genesis-3")))
        assertEquals(2, snap.timesHeard(talk("genesis-1")))
        assertEquals(talk("genesis-3"), snap.nextUnheard(Catalog.allTalks))
        assertEquals(talk("psalm-23"), snap.continueTalk)
        assertEquals(listOf(1, 2), listOf(snap.roundNumber(t - 1), snap.roundNumber(t)))
        // A snapshot whose only round is the one from DISTANT_PAST gives no round number for t.
        assertNull(Snapshot(emptyList(), emptyList(), listOf(RoundEntity(1, DISTANT_PAST, 0))).roundNumber(t))
    }

    /**
     * The bounds are strict on the start and inclusive on the end: 5,000 ms is not in progress but
     * 5,001 is, and 50,000 of 60,000 leaves exactly 10,000, which already counts as the end.
     */
    @Test fun inProgressMeansPastFiveSecondsAndNotInTheLastTen() {
        assertFalse(ProgressEntity("a", 5_000, 60_000).isInProgress())
        assertTrue(ProgressEntity("a", 5_001, 60_000).isInProgress())
        assertFalse(ProgressEntity("a", 50_000, 60_000).isInProgress())
        // A zero duration means the end is unknown, so only the five-second rule applies.
        assertTrue(ProgressEntity("a", 500_000, 0).isInProgress())
    }

    @Test fun markNotHeardDropsListensFromTheBoundaryOnAndClearsTheSpot() {
        host.db {
            for (date in 99L..101L) insertListen(ListenEntity(slug = "genesis-1", date = date))
            upsertProgress(ProgressEntity("genesis-1", 40_000, 120_000))
        }
        // Listens dated 99, 100 and 101 are stored, and a boundary of 100 removes 100 and 101,
        // leaving only 99.
        Store.markNotHeard("genesis-1", 100)
        host.waitFor("the listens dropped") { host.db { allListens() }.size == 1 }
        assertEquals(99L, host.db { allListens() }.single().date)
        host.waitFor("the spot cleared") { host.db { progressFor("genesis-1") }!!.positionMs == 0L }
    }

    @Test fun savingAPositionKeepsAKnownDurationAndStampsLastPlayed() {
        runBlocking {
            Store.savePosition("genesis-1", 10_000, 90_000)
            // A zero duration must not overwrite the 90,000 already stored, while the position
            // still moves to 20,000.
            Store.savePosition("genesis-1", 20_000, 0)
        }
        val saved = host.db { progressFor("genesis-1") }!!
        assertEquals(listOf(20_000L, 90_000L), listOf(saved.positionMs, saved.durationMs))
        assertTrue(saved.lastPlayed!! > 0)
    }

    @Test fun theAudioAddressIsTheCatalogsThenTheCachedThenTheOneOnTheTalksPage() = runBlocking {
        assertEquals("http://a/1.mp3", Catalog.audioUrl(host.app, talk("genesis-1").copy(audio = "http://a/1.mp3")))
        host.audioAt("genesis-1", "http://cached/1.mp3")
        assertEquals("http://cached/1.mp3", Catalog.audioUrl(host.app, talk("genesis-1")))

        // The trailing slash is dropped because Pages joins base with the request's path, which
        // already starts with a slash.
        Pages.base = server.serve("/", ByteArray(0)).removeSuffix("/")
        server.serve("/talks/genesis-3/", """<a href="http://media.talks.example/a/genesis-3.mp3">Listen</a> .mp3""".toByteArray())
        val found = "https://media.talks.example/a/genesis-3.mp3"
        // The page links an http address, yet the result is its https form, and that same string
        // is what lands in the audio_urls cache.
        assertEquals(found, Catalog.audioUrl(host.app, talk("genesis-3")))
        val cache = host.app.getSharedPreferences("audio_urls", Context.MODE_PRIVATE)
        assertEquals(found, cache.getString("genesis-3", null))
        server.serve("/talks/genesis-12/", "<p>No audio yet</p>".toByteArray())
        assertNull(Catalog.audioUrl(host.app, talk("genesis-12")))
        // A page without audio yields null and writes no cache entry, so a later lookup will fetch
        // the page again.
        assertFalse(cache.contains("genesis-12"))
    }

    @Test fun aDownloadsStateTakesTheFileThenTheQueueThenTheFailure() {
        // a is both downloaded and queued, so the file wins and shows its 5 bytes. b heads the
        // queue and takes the 0.3 progress, c is queued and failed, so the queue wins, d has only
        // failed, and e is in none.
        val d = DownloadsData(mapOf("a" to 5L), listOf("b", "a", "c"), 0.3f, setOf("c", "d"))
        assertEquals(
            listOf(DownloadState.Downloaded(5), DownloadState.Downloading(0.3f), DownloadState.Queued, DownloadState.Failed, DownloadState.None),
            listOf("a", "b", "c", "d", "e").map(d::state),
        )
    }

    @Test fun numbersShowAsTheScreensPrintThem() {
        // 1 of 200 is 0.5% and shows as "<1%", 199 of 200 is 99.5% yet shows "99%", and a zero
        // total shows "0%".
        assertEquals(listOf("0%", "<1%", "99%", "100%"), listOf(0 to 0, 1 to 200, 199 to 200, 3 to 3).map { percentText(it.first, it.second) })
        // Sizes use steps of 1,000: a single byte already shows as 1 KB, and gigabytes keep two
        // decimals.
        assertEquals(listOf("1 KB", "1.5 MB", "2.00 GB"), listOf(1L, 1_500_000L, 2_000_000_000L).map(::byteText))
        // A negative time clamps to 0:00, and 3,725,000 ms is 62 minutes 5 seconds, with no hour
        // field.
        assertEquals(listOf("0:00", "62:05"), listOf(-5L, 3_725_000L).map(::timeText))
    }
}

/** Routes the talk pages' https address to the test's server: a JVM takes one handler factory. */
private object Pages : URLStreamHandler() {
    /**
     * The test thread writes this, while the handler reads it on whichever thread opens the
     * connection.
     */
    @Volatile var base = ""
    /**
     * Only the request's path is kept, so any https host maps onto the local server.
     */
    override fun openConnection(u: URL): URLConnection = URL(base + u.file).openConnection()
    /**
     * A JVM accepts this factory once per process, hence an object whose init runs once. Other
     * protocols get null and keep their built-in handlers.
     */
    init { URL.setURLStreamHandlerFactory { if (it == "https") this else null } }
}
