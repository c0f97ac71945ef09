package com.quarero.growingchristians

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds everything user-entered:
 *   - listens (this track was heard at this time), many per track;
 *   - per-track progress (notes + remembered playback position);
 *   - the rounds — the "start over" counter.
 *
 * Everything is exposed as a StateFlow so any observer updates the moment a
 * listen is recorded.
 */
object Store {

    lateinit var dao: AppDao
        private set

    /** Combined, eagerly shared view of listens, progress and rounds. */
    lateinit var snapshot: StateFlow<Snapshot>
        private set

    /**
     * With SupervisorJob, one failing launch does not cancel the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The talk pages' site; a talk's page is "$websiteURLString/#/talk/<slug>". */
    const val websiteURLString = "https://talkpages.example"

    fun init(db: AppDatabase) {
        // A second call returns here, so the first database's dao and snapshot stay in place for
        // the life of the process.
        if (::dao.isInitialized) return
        dao = db.dao()
        snapshot = combine(dao.listens(), dao.progress(), dao.rounds()) { listens, progress, rounds ->
            Snapshot(listens, progress, rounds)
        }.stateIn(scope, SharingStarted.Eagerly, Snapshot.EMPTY)

        // Make sure there is always a current round.
        scope.launch { ensureRound() }
    }

    /** The current round, creating round 1 on first run. */
    internal suspend fun ensureRound(): RoundEntity {
        // The last entry the dao returns is taken as the current round.
        val existing = dao.allRounds().lastOrNull()
        if (existing != null) return existing
        // Round 1 counts every listen, from 0001-01-01T00:00:00Z.
        val first = RoundEntity(number = 1, countsFrom = DISTANT_PAST, startedAt = System.currentTimeMillis())
        dao.upsertRound(first)
        return first
    }

    /** Heard this again — another listen is just another record. */
    fun recordListen(slug: String, date: Long = System.currentTimeMillis()): Job = scope.launch {
        dao.insertListen(ListenEntity(slug = slug, date = date))
        // A recorded listen finishes the episode: clear the spot, so coming
        // back to it starts from the top.
        clearSpot(slug)
    }

    /**
     * Forget where this episode was left, so it plays from the beginning when
     * reopened or played again — and rewind it if it is the one playing now.
     */
    internal suspend fun clearSpot(slug: String) {
        val p = dao.progressFor(slug)
        // With no progress row there is nothing to clear, and a position already at 0 is not
        // rewritten.
        if (p != null && p.positionMs != 0L) {
            dao.upsertProgress(p.copy(positionMs = 0L))
        }
        if (AudioPlayer.state.value.current?.slug == slug) {
            AudioPlayer.seekTo(0)
        }
    }

    /** Undo one recorded listen from the log. */
    fun removeListen(listen: ListenEntity): Job = scope.launch { dao.deleteListen(listen) }

    /**
     * "I have not actually heard this yet": drop this episode's listens dated
     * `since` or later, leaving earlier ones alone, then clear its spot.
     */
    fun markNotHeard(slug: String, since: Long): Job = scope.launch {
        // The cutoff is inclusive: a listen dated exactly `since` is removed.
        dao.allListens().filter { it.slug == slug && it.date >= since }
            .forEach { dao.deleteListen(it) }
        // Dropping the listens alone would leave the old position behind.
        clearSpot(slug)
    }

    /** Free-text notes for this episode; written only when they change. */
    fun setNotes(slug: String, notes: String): Job = scope.launch {
        val p = dao.progressFor(slug) ?: ProgressEntity(slug = slug)
        if (p.notes != notes) dao.upsertProgress(p.copy(notes = notes))
    }

    suspend fun savePosition(slug: String, positionMs: Long, durationMs: Long) {
        val p = dao.progressFor(slug) ?: ProgressEntity(slug = slug)
        // A duration of 0 or less keeps the stored duration rather than overwriting it.
        dao.upsertProgress(
            p.copy(
                positionMs = positionMs,
                durationMs = if (durationMs > 0) durationMs else p.durationMs,
                lastPlayed = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Start over: ends the current round and opens the next one. No listens
     * are deleted.
     */
    fun startOver(): Job = scope.launch {
        // This goes through ensureRound, so starting over on an empty table ends round 1 and opens
        // round 2.
        val current = ensureRound()
        val now = System.currentTimeMillis()
        // The old round's end and the new round's start share one timestamp. For example, round 3
        // ends at now and round 4 starts at that same now, leaving no gap.
        dao.upsertRound(current.copy(finishedAt = now))
        dao.upsertRound(RoundEntity(number = current.number + 1, countsFrom = now, startedAt = now))
    }
}
