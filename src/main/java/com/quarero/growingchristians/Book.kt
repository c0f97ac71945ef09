/*
 * One Bible book with its ordered list of talks.
 */
package com.quarero.growingchristians

data class Book(
    val slug: String,
    val name: String,
    val testament: Testament,
    val talks: List<Talk>,
)
