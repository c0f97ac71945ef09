/*
 * Immutable record describing one talk.
 */
package com.quarero.growingchristians

data class Talk(
    val slug: String,
    val passage: String,
    val title: String,
    val audio: String,
    val bookSlug: String,
    val bookName: String,
    val order: Int,
    val description: String = "",
) {
    /**
     * Computed from slug on each access, so equality ignores it.
     */
    val pageUrl: String
        get() = "https://www.sermons.example/talks/$slug/"
}
