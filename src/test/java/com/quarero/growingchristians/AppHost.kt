/*
 * Holds the test support shared by the Robolectric suites. AppHost is a JUnit rule: it starts
 * PlaybackService before each test and routes binds to it, then destroys the service and resets
 * the app's singletons by reflection, so the next test starts as a new process would. It also
 * steps the fake main-looper clock and waits on conditions. TalkServer, another rule, serves
 * canned bytes over local HTTP, can hold part of a body back until a latch opens, and counts hits.
 * The suites chain TalkServer outside AppHost outside the compose rule, so the server is up before
 * the activity starts and AppHost resets only after the activity closes.
 */
package com.quarero.growingchristians

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What Android does around the app and Robolectric doesn't: binding to PlaybackService starts it,
 * and each test is a new process, so the app's objects start empty again.
 */
class AppHost : ExternalResource() {
    private lateinit var service: ServiceController<PlaybackService>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        // Robolectric doesn't start a service on bind. Registering the binder from this created
        // instance connects every bindService to PlaybackService's component to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
    }

    override fun after() {
        service.destroy()
        // cancelChildren stops jobs still running in Store's scope but leaves its Job active, so
        // the scope still works for the next test.
        Store.scope.coroutineContext.cancelChildren()
        // Left open: a write still in flight ends on it; the next test's app opens its own.
        clear(AppDatabase::class.java, "instance")
        // Setting these static fields back to null returns each holder to its unset state, so the
        // next test's start builds a new DAO and controller instead of reusing this test's.
        clear(Store::class.java, "dao")
        clear(AudioPlayer::class.java, "controller")
        clearPlayerState()
    }

    /** The player's state as a new process has it, before AudioPlayer.init. */
    @Suppress("UNCHECKED_CAST")
    fun clearPlayerState() {
        (field(AudioPlayer::class.java, "_state").get(null) as MutableStateFlow<PlayerState>).value = PlayerState()
    }

    /** Gives a talk its audio address the way the app caches a found one. */
    fun audioAt(slug: String, url: String) =
        app.getSharedPreferences("audio_urls", Context.MODE_PRIVATE).edit().putString(slug, url).commit()

    /** Moves the fake clock on in 10 ms steps; the player's loading runs on real threads. */
    fun advance(ms: Long) = repeat((ms / 10).toInt()) {
        // idleFor runs main-looper tasks due within the next 10 ms of fake time. The short sleep
        // gives the real loading threads time to move between steps, so advance(2000) is 200 steps
        // and takes at least 400 ms of real time. An ms below 10 makes zero steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // The condition is checked before each step, so one that already holds returns without
        // advancing. Otherwise it gives up after 3000 steps, about 30 s of fake time.
        repeat(3000) { if (condition()) return; advance(10) }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs DAO calls the way the app's coroutines do, for setting up and checking the record. */
    fun <T> db(block: suspend AppDao.() -> T): T = runBlocking { Store.dao.block() }

    /**
     * Makes private fields writable. Both helpers pass a null receiver, which addresses a static
     * field.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    private fun clear(owner: Class<*>, name: String) = field(owner, name).set(null, null)
}

/** A small HTTP server on 127.0.0.1: answers each path with its status and body, counting requests. */
class TalkServer : ExternalResource() {
    private lateinit var server: HttpServer
    /**
     * Only the first stopAt bytes go out at once; with resume set, the rest follows after the
     * latch opens.
     */
    private data class Body(val status: Int, val bytes: ByteArray, val stopAt: Int = bytes.size, val resume: CountDownLatch? = null)
    /**
     * Both maps are concurrent because handler threads from the pool read bodies and count hits
     * while the test thread writes.
     */
    private val bodies = ConcurrentHashMap<String, Body>()
    val hits = ConcurrentHashMap<String, Int>()

    override fun before() {
        /**
         * Port 0 lets the system choose a free port; serve reads it back from the server's
         * address.
         */
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits.merge(ex.requestURI.path, 1, Int::plus)
            val (status, body, stopAt, resume) = bodies[ex.requestURI.path] ?: Body(404, ByteArray(0))
            // A length of -1 sends no body. Otherwise the header always declares the full size,
            // even when stopAt cuts the body short. For mp3(10) held at half, 39,888 bytes are
            // declared and 19,944 are sent, so the client sees the body end early.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            // A write that fails, for example after the client has gone away, is dropped so that
            // close still runs.
            runCatching {
                ex.responseBody.write(body, 0, stopAt)
                ex.responseBody.flush()
                // await blocks only this handler thread. Without a latch the exchange closes right
                // after stopAt bytes.
                resume?.await()?.also { ex.responseBody.write(body, stopAt, body.size - stopAt) }
            }
            ex.close()
        }
        /**
         * The default executor runs every exchange on the single server thread, so a body held on
         * a latch would stall every other request.
         */
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun after() = server.stop(0)

    /** Serves [body] up to [stopAt] bytes; with [resume] the rest follows once it opens, else it stops short. */
    fun serve(path: String, body: ByteArray, status: Int = 200, stopAt: Int = body.size, resume: CountDownLatch? = null): String {
        // Serving a path again replaces its body, so a test can turn a 500 into a 200 before a
        // retry.
        bodies[path] = Body(status, body, stopAt, resume)
        return "http://127.0.0.1:${server.address.port}$path"
    }
}

/** A real MP3 of silent frames (MPEG-1 Layer III, 32 kbps, 32 kHz, mono: 144 bytes per 36 ms). */
fun mp3(seconds: Int) = ByteArray(seconds * 1000 / 36 * 144).also {
    // The array size is a whole number of 144-byte frames, so i + 3 always stays in bounds. Every
    // frame gets the same four header bytes and zero data: mp3(10) is 10000 / 36 = 277 frames, or
    // 39,888 bytes.
    for (i in it.indices step 144) {
        it[i] = 0xFF.toByte(); it[i + 1] = 0xFB.toByte(); it[i + 2] = 0x18; it[i + 3] = 0xC0.toByte()
    }
}

/** Waits, idling the app, until a node with this text (or part of it) shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps a tab in the tab bar. */
fun ComposeTestRule.tab(name: String) {
    // Searches the unmerged tree, where the tab's icon keeps its own description. The click is a
    // touch at the icon's center, so it lands on the tab around it.
    onNodeWithContentDescription(name, useUnmergedTree = true).performClick()
    waitForIdle()
}

/** Scrolls the screen's list to the node with this text. */
fun ComposeTestRule.scrollTo(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

/** Scrolls to the node with this text and taps it. */
fun ComposeTestRule.click(text: String) {
    // onNode needs exactly one scrollable node on screen and exactly one node with this text, or
    // the call fails.
    scrollTo(text)
    onNode(hasText(text)).performClick()
    waitForIdle()
}
