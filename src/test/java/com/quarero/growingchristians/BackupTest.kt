/*
 * Drives the backup end to end on a Robolectric MainActivity. Export goes through the About tab's
 * share chooser, and import goes through a faked document-picker result; the record is then
 * checked through AppHost.db. One test calls Backup.import directly to pin the merge rules against
 * a record already on the device. Another re-runs the Application's start to check that a seed
 * file is taken in and then deleted.
 */
package com.quarero.growingchristians

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The About tab's backup, Backup's merge rules and the debug seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackupTest {
    private val host = AppHost()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    private val day = 86_400_000L
    private val t0 = 1_780_000_000_000L

    /**
     * Every call overwrites the same cache file and returns a file URI to it.
     */
    private fun file(json: String) = Uri.fromFile(File(host.app.cacheDir, "picked.json").apply { writeText(json) })

    private fun import(uri: Uri) {
        app.scrollTo("Import Backup")
        app.onNodeWithText("Import Backup").performClick()
        // No real picker opens under Robolectric. The shadow records the request, and
        // receiveResult hands the URI to the launcher's callback as if the user had picked it.
        val activity = shadowOf(app.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Room refuses to clear tables on the main thread, so the clear runs on a plain thread that is
     * joined before going on.
     */
    private fun clearAll() = Thread { AppDatabase.get(host.app).clearAllTables() }.apply { start(); join() }

    @Test fun exportSharesTheRecordAndImportBringsItBackOnAFreshApp() {
        // Sets up two genesis-1 listens a day apart, one john-3 listen, a saved position with
        // notes for psalm-1, a finished round 1 and an open round 2.
        host.db {
            insertListen(ListenEntity(slug = "genesis-1", date = t0))
            insertListen(ListenEntity(slug = "genesis-1", date = t0 + day))
            insertListen(ListenEntity(slug = "john-3", date = t0 + 2 * day))
            upsertProgress(ProgressEntity("psalm-1", positionMs = 42_000, durationMs = 120_000, lastPlayed = t0, notes = "Two ways."))
            upsertRound(RoundEntity(1, DISTANT_PAST, t0 - day, finishedAt = t0 + day))
            upsertRound(RoundEntity(2, t0 + day, t0 + day))
        }
        app.tab("About")
        app.scrollTo("Export Backup")
        app.onNodeWithText("Export Backup").performClick()
        // The share starts inside a coroutine, so the fake clock is stepped until some activity
        // has been started.
        host.waitFor("the share") { shadowOf(host.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Reading through the content resolver goes through the FileProvider, which shows the
        // shared URI can actually be opened.
        val json = host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        // The 42,000 ms position is expected to appear as 42.0, so positions are written in
        // seconds.
        for (part in listOf("\"genesis-1\"", "\"john-3\"", "Two ways.", "\"position\": 42.0", "\"number\": 2")) {
            assertTrue(part, part in json)
        }

        // Empties every table, so the import lands on an empty record.
        clearAll()
        import(file(json))
        // The message counts three talks: psalm-1 arrives with only a position and notes, next to
        // genesis-1 and john-3.
        app.waitForText("Imported 3 listens across 3 talks.")
        assertEquals(listOf(t0, t0 + day), host.db { allListens() }.filter { it.slug == "genesis-1" }.map { it.date }.sorted())
        assertEquals(ProgressEntity("psalm-1", 42_000, 120_000, t0, "Two ways."), host.db { progressFor("psalm-1") })
        // Round 1 keeps its finish time and round 2 comes back still open.
        assertEquals(listOf(1 to t0 + day, 2 to null), host.db { allRounds() }.map { it.number to it.finishedAt })
    }

    @Test fun filesThatArentBackupsSayWhy() {
        app.tab("About")
        import(file("this is not json"))
        app.waitForText("That file isn't a Growing Christians backup.")
        import(file("""{"version": 1, "rounds": []}"""))
        // Valid JSON that has a version but no progress list gets the same answer as text that
        // isn't JSON.
        app.waitForText("That file isn't a Growing Christians backup.")
        import(Uri.fromFile(File(host.app.cacheDir, "gone.json")))
        // A URI to a file that doesn't exist gives the read error instead.
        app.waitForText("Couldn't read that file.")
    }

    @Test fun importMergesWithTheRecordOnThisDevice() {
        host.db {
            insertListen(ListenEntity(slug = "genesis-1", date = t0))
            upsertProgress(ProgressEntity("genesis-1", positionMs = 10_000, durationMs = 90_000, lastPlayed = t0, notes = "mine"))
            upsertProgress(ProgressEntity("genesis-3", positionMs = 10_000, durationMs = 90_000, lastPlayed = t0))
            upsertRound(RoundEntity(2, t0, t0, finishedAt = t0 + day))
        }
        // Writes epoch milliseconds as ISO-8601 instants, the form the backup's dates take.
        val iso = { ms: Long -> java.time.Instant.ofEpochMilli(ms).toString() }
        val message = runBlocking {
            Backup.import(host.app, file("""{"version": 1, "exportedAt": "${iso(t0)}", "progress": [
              {"slug": "genesis-1", "listens": ["${iso(t0 + 900)}", "${iso(t0 + day)}"], "position": 50.0,
               "duration": 60.0, "lastPlayed": "${iso(t0 - day)}", "notes": "theirs"},
              {"slug": "genesis-3", "listens": [], "position": 70.0, "duration": 120.0,
               "lastPlayed": "${iso(t0 + day)}", "notes": "filled"}],
              "rounds": [{"number": 1, "countsFrom": "${iso(DISTANT_PAST)}", "startedAt": "${iso(t0 - day)}", "finishedAt": "${iso(t0)}"},
                         {"number": 2, "countsFrom": "${iso(t0 + day)}", "startedAt": "${iso(t0 + day)}", "finishedAt": "${iso(t0 + 2 * day)}"},
                         {"number": 3, "countsFrom": "${iso(t0 + 2 * day)}", "startedAt": "${iso(t0 + 2 * day)}"}]}"""))
        }
        // Only one listen is new: the one 900 ms after the listen already here isn't added, while
        // the one a day later is. Two talks are counted because the file has two progress entries.
        assertEquals("Imported 1 listen across 2 talks.", message)
        val progress = host.db { allProgress() }.associateBy { it.slug }
        // The file's genesis-1 entry was last played a day before the device's, and the device's
        // entry stays whole, notes included. The newer genesis-3 entry replaces position, duration
        // and last play, and brings notes where there were none; 70.0 s becomes 70,000 ms.
        assertEquals(ProgressEntity("genesis-1", 10_000, 90_000, t0, "mine"), progress["genesis-1"])
        assertEquals(ProgressEntity("genesis-3", 70_000, 120_000, t0 + day, "filled"), progress["genesis-3"])
        assertEquals(listOf(t0, t0 + day), host.db { allListens() }.map { it.date }.sorted())
        val rounds = host.db { allRounds() }.sortedBy { it.number }
        assertEquals(t0, rounds[0].finishedAt)
        // Round 2 keeps the device's dates and finish over the file's. Round 1 gets its finish
        // time from the file, and round 3 comes in still open.
        assertEquals(listOf(RoundEntity(2, t0, t0, t0 + day), RoundEntity(3, t0 + 2 * day, t0 + 2 * day)), rounds.drop(1))
    }

    @Test fun aDebugStartImportsTheSeedOnceThenDeletesIt() {
        val seed = File(host.app.filesDir, "screenshot_seed.json")
        seed.writeText("""{"version": 1, "progress": [{"slug": "romans-8", "listens": ["2026-01-05T10:00:00Z"]}], "rounds": []}""")
        (host.app as GrowingChristiansApp).onCreate()
        // The seed file's deletion marks the end of the import, so that is what the test waits
        // for.
        host.waitFor("the seed imported") { !seed.exists() }
        assertEquals(listOf("romans-8"), host.db { allListens() }.map { it.slug })
        assertNull(host.db { allProgress() }.firstOrNull { it.slug != "romans-8" })
        assertFalse(seed.exists())
    }
}
