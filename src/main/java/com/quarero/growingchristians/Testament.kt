/*
 * Two testaments, each with a short code and a display title.
 */
package com.quarero.growingchristians

enum class Testament(val code:String, val title:String) {
    OLD("OT", "Old Testament"), NEW("NT", "New Testament")
}
