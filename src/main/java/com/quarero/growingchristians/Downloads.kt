/*
 * Keeps offline copies of talk audio: a single coroutine worker takes slugs from the head of a
 * queue, and one StateFlow publishes the finished files, the queue, progress and failures. init
 * must run before any other call, because it sets the context and directory they all use and
 * rebuilds the file map from the finished .mp3 files on disk. download adds to the queue and wakes
 * startNext. The worker streams into a .part file, renames it to .mp3 on success, then updates
 * state in its finally block and starts the next item. Removal cancels any pending or running
 * fetch for that slug before deleting its file.
 */
package com.quarero.growingchristians

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Offline audio: a queue of talks fetched one at a time into the app's "downloads" dir.
 * Finished .mp3 files on disk are read back at start; leftover .part files are dropped. */
object Downloads {
    private lateinit var appContext: Context
    private lateinit var dir: File
    /**
     * Re-read on each access, so it only works once init has set appContext.
     */
    private val prefs: SharedPreferences get() = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private val _data = MutableStateFlow(DownloadsData())
    val data: StateFlow<DownloadsData> = _data.asStateFlow()

    fun init(context: Context) {
        appContext = context.applicationContext
        dir = File(appContext.filesDir, "downloads").also { it.mkdirs() }
        // A .part file is an unfinished fetch, so none can be resumed and all are dropped.
        dir.listFiles { f -> f.name.endsWith(".part") }?.forEach { it.delete() }
        // Maps each slug to its file size in bytes, as the files map holds for every finished
        // download.
        val files = dir.listFiles { f -> f.name.endsWith(".mp3") }
            ?.associate { it.name.removeSuffix(".mp3") to it.length() } ?: emptyMap()
        _data.value = DownloadsData(files = files, autoRemove = prefs.getBoolean("autoRemoveDownloads", true))
    }

    fun setAutoRemove(on: Boolean) {
        prefs.edit().putBoolean("autoRemoveDownloads", on).apply()
        _data.update { it.copy(autoRemove = on) }
    }

    /**
     * Checks the in-memory map only; localFile also checks the disk and returns null if the file
     * has gone.
     */
    fun isDownloaded(slug: String) = slug in _data.value.files
    fun localFile(slug: String): File? = if (isDownloaded(slug)) file(slug).takeIf { it.exists() } else null

    fun download(talks: List<Talk>) {
        val slugs = talks.map(Talk::slug)
        _data.update { d ->
            val fresh = slugs.filter { it !in d.files && it !in d.queue }
            d.copy(queue = d.queue + fresh, failed = d.failed - fresh.toSet())
        }
        startNext()
    }
    fun download(talk: Talk) = download(listOf(talk))

    fun cancel(slug: String) {
        // Only the queue head can be in flight; cancelling its job leaves the worker's finally to
        // drop it from the queue and start the next slug.
        if (_data.value.queue.firstOrNull() == slug && worker?.isActive == true) {
            worker?.cancel()
        } else {
            _data.update { it.copy(queue = it.queue - slug) }
        }
        _data.update { it.copy(failed = it.failed - slug) }
    }
    fun cancelAll() {
        // Keeps only the head so that a running worker's finally removes it and then finds the
        // queue empty; with no worker running, the queue is cleared directly.
        _data.update { it.copy(queue = it.queue.take(1)) }
        if (worker?.isActive == true) worker?.cancel() else _data.update { it.copy(queue = emptyList()) }
    }

    fun remove(slug: String) {
        delete(slug)
        // Unlike removeFinished, this also tells AudioPlayer the download is gone.
        AudioPlayer.downloadRemoved(slug)
    }
    fun removeFinished(slug: String) = delete(slug)
    private fun delete(slug: String) {
        cancel(slug)
        file(slug).delete()
        _data.update { it.copy(files = it.files - slug) }
    }
    fun remove(slugs: List<String>) = slugs.forEach(::remove)
    fun removeAll() {
        cancelAll()
        // Copies the keys first, since each remove replaces the files map.
        _data.value.files.keys.toList().forEach(::remove)
    }

    // ── Worker: one download at a time ──
    private var worker: Job? = null

    private fun startNext() {
        // Guards the one-at-a-time rule; a finishing job sets worker to null before it calls this
        // again.
        if (worker?.isActive == true) return
        val slug = _data.value.queue.firstOrNull() ?: return
        // A slug the catalog no longer knows is dropped and the next one is tried.
        val talk = Catalog.talk(slug) ?: run {
            _data.update { it.copy(queue = it.queue - slug) }
            startNext(); return
        }
        _data.update { it.copy(progress = 0f) }
        worker = Store.scope.launch {
            var ok = false
            var cancelled = false
            try {
                ok = fetch(talk)
            } finally {
                // A fetch that returned false after its job was cancelled counts as cancelled, not
                // failed, so a user cancel leaves no error mark.
                cancelled = !ok && !isActive
                _data.update { d ->
                    d.copy(
                        files = if (ok) d.files + (slug to file(slug).length()) else d.files,
                        queue = d.queue - slug,
                        progress = 0f,
                        failed = if (!ok && !cancelled) d.failed + slug else d.failed,
                    )
                }
                worker = null
                // Runs startNext in a separate coroutine rather than inside the job that is
                // finishing.
                Store.scope.launch { startNext() }
            }
        }
    }

    private suspend fun fetch(talk: Talk): Boolean {
        val url = Catalog.audioUrl(appContext, talk) ?: return false
        val out = file(talk.slug)
        val part = File(dir, "${talk.slug}.part")
        return withContext(Dispatchers.IO) {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                }
                try {
                    // A non-2xx reply returns false, so the slug is marked failed.
                    if (conn.responseCode !in 200..299) return@withContext false
                    // This is -1 when the server sends no length; then no progress is shown and
                    // the length check below is skipped.
                    val total = conn.contentLengthLong
                    var done = 0L
                    var shown = 0f
                    conn.inputStream.use { input ->
                        part.outputStream().use { output ->
                            val buf = ByteArray(65_536)
                            while (true) {
                                if (!isActive) return@withContext false
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                if (total > 0) {
                                    val p = done.toFloat() / total
                                    // Publishes only after more than one point of progress; for a
                                    // 10,000,000-byte file, two 65,536-byte reads (0.0131) trigger
                                    // an update.
                                    if (p - shown > 0.01f) {
                                        shown = p
                                        _data.update { it.copy(progress = p) }
                                    }
                                }
                            }
                        }
                    }
                    // Fewer bytes than announced means the stream was cut off, so the .part file
                    // is discarded.
                    if (total > 0 && done != total) return@withContext false  // cut off
                    out.delete()
                    part.renameTo(out)
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) { false
            } finally { part.delete() }  // no-op after a clean rename
        }
    }

    private fun file(slug: String) = File(dir, "$slug.mp3")
}

// ── Format ──────────────────────────────────────────────────────────────────────

fun byteText(bytes: Long): String = when {
    // Uses decimal units; 1,500,000 bytes gives "1.5 MB".
    bytes >= 1_000_000_000 -> "%.2f GB".format(bytes / 1e9)
    // Below a megabyte the size rounds up to whole KB, so 1 byte shows as "1 KB" and 1,001 bytes
    // as "2 KB".
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1e6)
    else -> "${(bytes + 999) / 1000} KB"
}
