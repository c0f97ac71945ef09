package com.quarero.growingchristians

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

/**
 * Plays audio through the media session service [PlaybackService], talking to it through a
 * [MediaController].
 *
 * This object is a thin layer over a MediaController: it keeps [state] in
 * sync with player callbacks and a ticker, prefers a downloaded local file over streaming, saves
 * the listening position when a talk is loaded, and persists the chosen playback speed.
 *
 * Playback failures land in [PlayerState.error] instead of bubbling up as uncaught exceptions.
 */
object AudioPlayer {
    private var controller: MediaController? = null
    /** The controller being built, so callers that come before it is done share one build. */
    private var building: ListenableFuture<MediaController>? = null
    private var ticker: Job? = null
    /**
     * init() must run before connect, play, or setSpeed, or reading this lateinit property throws.
     */
    private lateinit var appContext: Context

    /**
     * True when the current media was loaded from a local download rather than streamed;
     * [downloadRemoved] uses this to decide whether the playback needs reloading.
     */
    private var loadedFromFile = false

    val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

    fun init(context: Context) {
        appContext = context.applicationContext
        val speed = appContext.getSharedPreferences("player", Context.MODE_PRIVATE).getFloat("speed", 1f)
        _state.value = _state.value.copy(speed = speed)
    }

    /** Connects to the media session service; safe to call repeatedly. */
    private suspend fun controller(): MediaController {
        controller?.let { return it }
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val future = building ?: MediaController.Builder(appContext, token).buildAsync().also { building = it }
        val built = try { future.await() } finally { building = null }
        // Another caller waiting on the same build has already set it up.
        controller?.let { return it }
        built.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = refresh()
            override fun onPlayerError(error: PlaybackException) {
                // Surface the error and stop showing the loading state.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "This talk couldn't be played. Check your internet connection.",
                )
            }
        })
        controller = built

        // If the session already holds a media item, restore the current talk from it.
        built.currentMediaItem?.mediaId?.let { slug ->
            Catalog.talk(slug)?.let { talk -> _state.value = _state.value.copy(current = talk) }
        }
        refresh()
        startTicker()
        return built
    }

    /** Connects to the controller early, ignoring failures. */
    fun connect() {
        Store.scope.launch {
            // A failure leaves controller null, so the next call to controller() tries to connect
            // again.
            runCatching { controller() }
        }
    }

    private fun startTicker() {
        // Cancel any earlier loop so only one ticker runs per connection.
        ticker?.cancel()
        ticker = Store.scope.launch {
            while (true) {
                refresh()
                // Playback progress raises no player events, so the position is polled twice a
                // second.
                delay(500)
            }
        }
    }

    private fun refresh() {
        val c = controller ?: return
        // While the player reports C.TIME_UNSET or a non-positive length, keep the last known
        // duration (e.g. the saved one set by load) so the UI doesn't drop back to zero.
        val duration = c.duration.let { if (it == C.TIME_UNSET || it <= 0) _state.value.durationMs else it }
        _state.value = _state.value.copy(
            isPlaying = c.isPlaying,
            isLoading = c.playbackState == Player.STATE_BUFFERING,
            positionMs = c.currentPosition.coerceAtLeast(0),
            durationMs = duration,
        )
    }

    /** Begins (or, if already loaded, resumes) playback for [talk]. */
    fun play(talk: Talk) {
        val state = _state.value
        // Resume only when the same talk is still in the player. After clearMediaItems or with no
        // controller the count is 0, so the talk is loaded again.
        if (state.current?.slug == talk.slug && (controller?.mediaItemCount ?: 0) > 0) {
            resume()
            return
        }
        // Clear the old talk's position, length and error before the asynchronous load begins.
        _state.value = state.copy(current = talk, isLoading = true, positionMs = 0L, durationMs = 0L, error = null)
        load(talk, startAt = null, autoPlay = true)
    }

    private fun load(talk: Talk, startAt: Long?, autoPlay: Boolean) {
        Store.scope.launch {
            // Prefer the downloaded copy on this device; otherwise stream from the server.
            val localFile = Downloads.localFile(talk.slug)
            val url = localFile?.let { Uri.fromFile(it).toString() } ?: Catalog.audioUrl(appContext, talk)

            // User may have moved on while Catalog resolved the audio URL; don't hijack playback.
            if (_state.value.current?.slug != talk.slug) return@launch

            if (url == null) {
                // No audio found — nothing to play.
                if (startAt != null) {
                    // A reload came back without audio: keep the position reached and drop the
                    // media item that can no longer be played.
                    Store.savePosition(talk.slug, startAt, _state.value.durationMs)
                    // With the item cleared, mediaItemCount is 0, so a later resume() restarts
                    // through play() instead of retrying this item.
                    controller().clearMediaItems()
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = "Couldn't find the audio for this talk. Check your internet connection.",
                    )
                } else {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = "Couldn't find the audio for this talk. Check your internet connection.",
                    )
                }
                return@launch
            }

            val saved = Store.dao.progressFor(talk.slug)
            // A re-stream (startAt != null) resumes from the live position, not the last save.
            val resumeAt = startAt ?: if (saved?.isInProgress() == true) saved.positionMs else 0L
            // Gives seekTo and refresh a length to work with before the player reports one.
            _state.value = _state.value.copy(positionMs = resumeAt, durationMs = saved?.durationMs ?: 0L)

            val item = MediaItem.Builder()
                .setMediaId(talk.slug)
                .setUri(url)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("${talk.passage} — ${talk.title}")
                        .setArtist("Talks for Growing Christians")
                        .setAlbumTitle(talk.bookName)
                        .setExtras(Bundle())
                        .build(),
                )
                .build()
            val c = runCatching { controller() }.getOrElse {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "This talk couldn't be played. Check your internet connection.",
                )
                return@launch
            }
            // Set just before the new item replaces the old one, so downloadRemoved judges the
            // item actually in the player.
            loadedFromFile = localFile != null
            c.setMediaItem(item, resumeAt)
            // Applied on every load so the chosen speed carries over to each new item.
            c.setPlaybackSpeed(_state.value.speed)
            c.prepare()
            // Without autoplay the prepared item stays paused at resumeAt.
            if (autoPlay) c.play() else c.pause()
            // Records the talk as started as soon as it is loaded.
            Store.savePosition(talk.slug, resumeAt, saved?.durationMs ?: 0L)
        }
    }

    /**
     * Plays/pauses depending on current state. The toggle acts on the state the UI is showing.
     */
    fun togglePlayPause() {
        if (_state.value.isPlaying) pause() else resume()
    }

    fun pause() {
        controller?.pause()
    }

    fun resume() {
        val c = controller
        if (c == null || c.mediaItemCount == 0) {
            // Nothing loaded in the player — start the remembered talk from scratch.
            _state.value.current?.let { talk ->
                _state.value = _state.value.copy(current = null)
                play(talk)
            }
            return
        }
        val current = _state.value.current
        if (c.playerError != null && current != null) {
            // The last attempt ended in an error — load the talk again instead of retrying
            // the failed item.
            reload(current, autoPlay = true)
            return
        }
        c.play()
    }

    /**
     * A downloaded file for [slug] has been removed. If the current playback was loaded from it,
     * reload the talk (streaming it) from the position reached; it keeps playing only if it was
     * playing without an error.
     */
    fun downloadRemoved(slug: String) {
        val c = controller ?: return
        val current = _state.value.current ?: return
        // Only a playback loaded from the removed file needs reloading.
        if (current.slug != slug || !loadedFromFile || c.mediaItemCount == 0) return
        // Keep playing only if the player meant to play and had not failed.
        reload(current, autoPlay = c.playWhenReady && c.playerError == null)
    }

    /** Loads the current talk again, keeping the position playback had reached. */
    private fun reload(talk: Talk, autoPlay: Boolean) {
        // Without a controller, fall back to the last position shown in the state.
        val at = controller?.currentPosition?.coerceAtLeast(0) ?: _state.value.positionMs
        _state.value = _state.value.copy(isLoading = true, error = null)
        load(talk, startAt = at, autoPlay = autoPlay)
    }

    /** Jumps forward/back by a number of milliseconds (negative skips back). */
    fun skip(byMs: Long) {
        // Based on the state position, which may lag the player by up to one tick; seekTo clamps
        // the result.
        seekTo(_state.value.positionMs + byMs)
    }

    /** Seeks to [ms], clamped to the talk's length. */
    fun seekTo(ms: Long) {
        val c = controller ?: return
        val duration = _state.value.durationMs
        // Stay one second short of the end.
        val target = ms.coerceIn(0, if (duration > 0) duration - 1_000 else Long.MAX_VALUE)
        c.seekTo(target)
        _state.value = _state.value.copy(positionMs = target)
    }

    fun setSpeed(speed: Float) {
        _state.value = _state.value.copy(speed = speed)
        appContext.getSharedPreferences("player", Context.MODE_PRIVATE)
            .edit().putFloat("speed", speed).apply()
        controller?.setPlaybackSpeed(speed)
    }

    // --- State ---------------------------------------------------------------------------------

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()
}
