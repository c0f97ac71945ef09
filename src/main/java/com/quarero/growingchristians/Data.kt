package com.quarero.growingchristians

enum class Testament(val label: String) {
    OLD("Old Testament"),
    NEW("New Testament"),
}

data class Talk(
    val slug: String,
    val passage: String,
    val title: String,
    val audio: String,
    val bookSlug: String,
    val bookName: String,
    val order: Int,
) {
    /**
     * Scraped by Catalog.audioUrl when no bundled audio is set.
     */
    val pageUrl get() = "https://talks.example/talks/$slug/"
}

/** Shared "distant past" sentinel (0001-01-01T00:00:00Z in epoch millis). */
const val DISTANT_PAST: Long = -62135596800000L
