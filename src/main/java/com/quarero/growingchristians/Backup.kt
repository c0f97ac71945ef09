/*
 * Copies listens, per-talk progress and rounds from Store.dao into a pretty-printed JSON file in
 * the cache directory, and merges such a file back into the database. Export turns epoch
 * milliseconds into ISO instants truncated to the second, and millisecond positions into seconds.
 * Import reverses those conversions. Import reads existing listens and rounds once, before any
 * write, so every comparison is against the state before the import. Unreadable or malformed input
 * returns a one-line message instead of throwing.
 */
package com.quarero.growingchristians

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Import / export of your personal data to a JSON backup file. A file
 * without a progress list is rejected on import.
 */
object Backup {

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    // Raw JSON shapes — care is in the logic below, not the DTOs.
    private class BackupFile(
        val version: Int, val exportedAt: String,
        val progress: List<ProgressB>, val rounds: List<RoundB>,
    )
    private class ProgressB(
        val slug: String, val listens: List<String>?, val position: Double?,
        val duration: Double?, val lastPlayed: String?, val notes: String?,
    )
    private class RoundB(
        val number: Int, val countsFrom: String?, val startedAt: String?,
        val finishedAt: String?,
    )

    /**
     * Precision below a second is lost here, which is why import matches listens with a one-second
     * tolerance.
     */
    private fun iso(ms: Long): String =
        Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

    /**
     * Gives null for a null string or one Instant.parse rejects, so callers can skip the value or
     * fall back instead of failing.
     */
    private fun parse(s: String?): Long? =
        s?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /** Build the backup and return the file to share. */
    suspend fun export(context: Context): File {
        val db = Store.dao
        val listens = db.allListens().groupBy { it.slug }
        val progressBySlug = db.allProgress().associateBy { it.slug }
        // The union of both key sets means a talk with progress but no listens, or listens but no
        // progress, still gets an entry; sorting keeps the output order stable.
        val slugs = (listens.keys + progressBySlug.keys).sorted()
        val exportedAt = iso(System.currentTimeMillis())

        val bProgress = slugs.map { slug ->
            val prog = progressBySlug[slug]
            ProgressB(
                slug = slug,
                listens = listens[slug].orEmpty().map { iso(it.date) },
                position = (prog?.positionMs ?: 0L) / 1000.0,
                duration = (prog?.durationMs ?: 0L) / 1000.0,
                lastPlayed = prog?.lastPlayed?.let { iso(it) },
                notes = prog?.notes ?: "",
            )
        }
        val bRounds = db.allRounds().map {
            RoundB(it.number, iso(it.countsFrom), iso(it.startedAt), it.finishedAt?.let(::iso))
        }
        val file = BackupFile(1, exportedAt, bProgress, bRounds)

        val dir = File(context.cacheDir, "backups").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US)
            .format(Date())
        // The name has minute resolution, so two exports within the same minute write to the same
        // path and the later one replaces the earlier.
        val out = File(dir, "${stamp}_GrowingChristians_Backup.json")
        out.writeText(gson.toJson(file))
        return out
    }

    /** Merge a backup into this device. Returns a human summary. */
    suspend fun import(context: Context, uri: Uri): String {
        val text = runCatching {
            // The !! inside runCatching turns a null stream into the same "Couldn't read" message.
            context.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        }.getOrNull() ?: return "Couldn't read that file."

        val parsed = runCatching { gson.fromJson(text, BackupFile::class.java) }.getOrNull()
            ?: return "That file isn't a Growing Christians backup."
        // Gson can leave this non-null Kotlin field null when the key is absent, so this check is
        // what rejects a file without a progress list.
        val imported = parsed.progress ?: return "That file isn't a Growing Christians backup."

        val db = Store.dao
        val existingListens = db.allListens().groupBy { it.slug }
        var added = 0

        for (b in imported) {
            // Only listens stored before the import are compared, so two backup listens within a
            // second of each other are both inserted.
            val had = existingListens[b.slug].orEmpty()
            // A listen within a second of one already stored counts as the same listen.
            val toleranceMs = 1000L
            for (iso in b.listens.orEmpty()) {
                val d = parse(iso) ?: continue
                // For example, stored 10000 against backup 10999 differs by 999 and is skipped,
                // while 11000 is inserted.
                if (had.none { abs(it.date - d) < toleranceMs }) {
                    db.insertListen(ListenEntity(slug = b.slug, date = d))
                    added++
                }
            }
            // Progress: keep the longer duration, take position and lastPlayed
            // from the backup when it was played later, fill in empty notes.
            val cur = db.progressFor(b.slug) ?: ProgressEntity(b.slug)
            val bLast = parse(b.lastPlayed)
            // Backup seconds go back to milliseconds, truncated: 90.5 becomes 90500.
            var merged = cur.copy(durationMs = max(cur.durationMs, ((b.duration ?: 0.0) * 1000).toLong()))
            // Long.MIN_VALUE lets any parsed backup time win when this device has no lastPlayed. A
            // missing or unparseable backup time never replaces the position.
            if (bLast != null && bLast > (cur.lastPlayed ?: Long.MIN_VALUE)) {
                merged = merged.copy(
                    positionMs = ((b.position ?: 0.0) * 1000).toLong(),
                    lastPlayed = bLast,
                )
            }
            if (merged.notes.isEmpty() && !b.notes.isNullOrEmpty()) {
                merged = merged.copy(notes = b.notes)
            }
            db.upsertProgress(merged)
        }

        val existingRounds = db.allRounds()
        for (r in parsed.rounds ?: emptyList()) {
            // Rounds are matched by number alone.
            val cur = existingRounds.firstOrNull { it.number == r.number }
            if (cur == null) {
                db.upsertRound(
                    RoundEntity(
                        number = r.number,
                        // Falls back to 0001-01-01T00:00:00Z.
                        countsFrom = parse(r.countsFrom) ?: DISTANT_PAST,
                        startedAt = parse(r.startedAt) ?: System.currentTimeMillis(),
                        finishedAt = parse(r.finishedAt),
                    ),
                )
            } else if (cur.finishedAt == null && r.finishedAt != null) {
                // An existing round can only gain a finish time here. If the backup value fails to
                // parse, null is written and the round stays unfinished.
                db.upsertRound(cur.copy(finishedAt = parse(r.finishedAt)))
            }
        }
        // imported.size counts every talk entry in the file, including entries that added no
        // listens.
        return "Imported $added listen${if (added == 1) "" else "s"} across ${imported.size} talks."
    }
}
