/*
 * Keeps the talk catalog in memory and finds a playable audio URL for each talk. load() must run
 * before any lookup, because until then books, allTalks and the slug map are empty. It reads the
 * bundled JSON into private raw classes and converts them into Book and Talk objects. Each Talk
 * records its global position, which next() and previous() use as an index into allTalks.
 * audioUrl() is separate from loading: it tries the bundled URL, then a SharedPreferences cache,
 * then the talk's web page.
 */
package com.quarero.growingchristians

import android.content.Context
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Catalog {
    var books: List<Book> = emptyList()
        private set
    var allTalks: List<Talk> = emptyList()
        private set
    private var bySlug: Map<String, Talk> = emptyMap()

    /** Reads the bundled catalog from assets/talks_catalog.json (blocking — call on IO). */
    fun load(context: Context) {
        // Returns early once loaded, so later calls do nothing; a catalog with no talks is read
        // again on every call.
        if (allTalks.isNotEmpty()) return
        val raw = context.assets.open("talks_catalog.json").bufferedReader().use {
            Gson().fromJson(it, Raw::class.java)
        }
        // Each talk's order is flat.size just before it is added, a running index across all
        // books. If book A has 3 talks (0 to 2), book B's first talk gets 3.
        val flat = ArrayList<Talk>()
        books = raw.books.map { book ->
            val talks = book.talks.map { t ->
                Talk(
                    slug = t.slug,
                    passage = t.passage,
                    title = t.title,
                    audio = t.audio ?: "",
                    bookSlug = book.slug,
                    bookName = book.name,
                    order = flat.size,
                    description = t.description ?: "",
                ).also { flat += it }
            }
            // Any testament value other than "NT" becomes OLD.
            Book(
                slug = book.slug,
                name = book.name,
                testament = if (book.testament == "NT") Testament.NEW else Testament.OLD,
                talks = talks,
            )
        }
        allTalks = flat
        // If two talks share a slug, the later one wins here.
        bySlug = flat.associateBy { it.slug }
    }

    fun talk(slug: String) = bySlug[slug]
    fun book(slug: String) = books.firstOrNull { it.slug == slug }
    fun books(testament: Testament) = books.filter { it.testament == testament }
    fun talks(testament: Testament) = books(testament).flatMap { it.talks }
    /**
     * Both return null past either end of the catalog.
     */
    fun next(talk: Talk) = allTalks.getOrNull(talk.order + 1)
    fun previous(talk: Talk) = allTalks.getOrNull(talk.order - 1)

    /** Returns the direct audio URL: bundled, cached, else scraped from the talk page (null if none found). */
    suspend fun audioUrl(context: Context, talk: Talk): String? {
        if (talk.audio.isNotEmpty()) return talk.audio
        val cache = context.getSharedPreferences("audio_urls", Context.MODE_PRIVATE)
        // A cached URL skips the network.
        cache.getString(talk.slug, null)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Any network or parse failure becomes null, and only successful matches are cached,
            // so a failed lookup is tried again next time.
            runCatching {
                val conn = URL(talk.pageUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val html = conn.inputStream.bufferedReader().use { it.readText() }
                // The lazy match stops at the first ".mp3" on the page, and an http link is
                // rewritten to https before it is cached and returned.
                Regex("""https?://media\.talks\.example/[^"']+?\.mp3""")
                    .find(html)?.value?.replace("http://", "https://")?.also {
                        cache.edit().putString(talk.slug, it).apply()
                    }
            }.getOrNull()
        }
    }

    private class Raw(val books: List<RawBook>)
    private class RawBook(val slug: String, val name: String, val testament: String, val talks: List<RawTalk>)
    private class RawTalk(val slug: String, val passage: String, val title: String, val audio: String?, val description: String?)
}
