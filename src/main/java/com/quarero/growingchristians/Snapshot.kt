package com.quarero.growingchristians

/**
 * A read of listens + progress + rounds. Everything derived from listening
 * reads this one value.
 */
class Snapshot(
    listens: List<ListenEntity>,
    progress: List<ProgressEntity>,
    val rounds: List<RoundEntity>
) {
    /**
     * Each grouped list is non-empty, so absence from the map means zero listens.
     */
    val listensBySlug = listens.groupBy { it.slug }
    val progressBySlug = progress.associateBy { it.slug }

    /** Every listen, any round. */
    val allListens = listens

    /**
     * The current round is the highest number, regardless of startedAt or finishedAt.
     */
    val round = rounds.maxByOrNull { it.number }

    /** The boundary for "new this round". With no round set, every listen
     *  counts (0001-01-01T00:00:00Z in epoch millis). */
    val since = round?.countsFrom ?: DISTANT_PAST

    fun progress(talk: Talk) =
        progressBySlug[talk.slug]

    /**
     * Only listens from the current round count here, unlike timesHeard and lastListened.
     */
    fun heard(talk: Talk) =
        listensBySlug[talk.slug]?.any { it.date >= since } == true

    fun heardCount(talks: List<Talk>) =
        talks.count { heard(it) }

    fun timesHeard(talk: Talk) =
        listensBySlug[talk.slug]?.size ?: 0

    /** Most recent listen of any round, current or not. */
    fun lastListened(talk: Talk): Long? =
        listensBySlug[talk.slug]?.maxOfOrNull { it.date }

    /** This Talk's listens, most recent first. */
    fun listens(talk: Talk) =
        listensBySlug[talk.slug].orEmpty().sortedByDescending { it.date }

    /** The header line for a talk without a description of its own: where it stands this round. */
    fun description(talk: Talk) = when {
        heard(talk) -> "Heard this round."
        progress(talk)?.isInProgress() == true -> "Partway through."
        else -> "Not heard yet this round."
    }

    /** The chip on the Times Heard list marks listens with the default (this device's) id. */
    fun isDefaultDeviceId(id: String) = id.isEmpty()

    /** First talk in the list that hasn't been heard. */
    fun nextUnheard(talks: List<Talk>) =
        talks.firstOrNull { !heard(it) }

    /** The most recently played talk still in progress, with the Talk resolved. */
    val continueTalk: Talk?
        get() = progressBySlug.values
            .filter { it.isInProgress() && it.lastPlayed != null }
            .maxByOrNull { it.lastPlayed!! }
            ?.let { Catalog.talk(it.slug) }

    /** The latest round counting from on or before `date` — null while there
     *  are fewer than two rounds. */
    fun roundNumber(date: Long): Int? {
        // With a single round every date maps to null, not 1.
        if (rounds.size < 2) return null
        return rounds.filter { it.countsFrom <= date }.maxByOrNull { it.number }?.number
    }

    companion object {
        val EMPTY = Snapshot(emptyList(), emptyList(), emptyList())
    }
}
