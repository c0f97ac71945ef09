/*
 * Runs playback in the background: one ExoPlayer wrapped in a MediaSession, which is handed to
 * every controller that connects. A player listener saves the position through Store every 10
 * seconds while playing and once each time playing stops. On a natural end it records a listen,
 * resets the saved position to 0, and then either drops a finished download or rewinds. onDestroy
 * writes a last position before releasing the player and the session.
 */
package com.quarero.growingchristians

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private var saver: Job? = null
    /**
     * The Main dispatcher keeps the saver loop on the thread that built the player in onCreate,
     * which is where ExoPlayer expects to be called.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // The true passed with the audio attributes lets the player handle audio focus itself.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)      // pause when headphones/Bluetooth drop
            .setSeekBackIncrementMs(15_000)         // 15/30 s skips
            .setSeekForwardIncrementMs(30_000)
            .setWakeMode(C.WAKE_MODE_NETWORK)       // streams: keep the radio up too
            .build()

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // When playing stops, the 10-second loop is cancelled and the position is written
                // once, so a pause is saved at once.
                if (isPlaying) startSaving(player) else { saver?.cancel(); save(player) }
            }
            override fun onPlaybackStateChanged(state: Int) {
                // STATE_ENDED is reached only when the item plays to its end, not when the user
                // stops it.
                if (state == Player.STATE_ENDED) finished(player)
            }
        })

        session = MediaSession.Builder(this, player)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    /** Position saves every 10 s while playing. */
    private fun startSaving(player: Player) {
        saver?.cancel()
        // delay comes before save, so the first periodic save lands 10 s after playing starts; the
        // loop ends when saver or the whole scope is cancelled.
        saver = scope.launch { while (isActive) { delay(10_000); save(player) } }
    }

    private fun save(player: Player) {
        val slug = player.currentMediaItem?.mediaId ?: return
        if (player.playbackState == Player.STATE_ENDED) return   // finished() owns that one
        val position = player.currentPosition
        // An unknown duration, C.TIME_UNSET, is stored as 0.
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0
        // On the app's scope: the last save, from onDestroy, must outlive this service's scope.
        Store.scope.launch { Store.savePosition(slug, position, duration) }
    }

    /** Natural end: count the listen, then remove the download or rewind,
     *  staying paused either way. */
    private fun finished(player: Player) {
        val slug = player.currentMediaItem?.mediaId ?: return
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0
        Store.recordListen(slug)
        scope.launch { Store.savePosition(slug, 0, duration) }
        player.pause()
        // A downloaded episode with auto-remove on is cleared from the player before its file is
        // removed, which leaves nothing loaded; otherwise the item stays and is rewound to 0.
        if (Downloads.data.value.autoRemove && Downloads.isDownloaded(slug)) {
            player.clearMediaItems()
            Downloads.removeFinished(slug)
        } else {
            player.seekTo(0)
        }
    }

    // closing the app stops the service unless playback is running with items queued
    override fun onTaskRemoved(rootIntent: Intent?) {
        // With no session there is nothing to keep alive, so the service stops at once.
        val player = session?.player ?: return stopSelf()
        // The service keeps running only while playWhenReady is true and at least one item is
        // loaded, for example when playing or buffering after the app is swiped away.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        session?.player?.let { save(it) }   // last write before release()
        // The player is released before the session, and the service scope is cancelled only after
        // the final save has been handed to Store.scope.
        session?.run { player.release(); release() }
        session = null
        scope.cancel()
        super.onDestroy()
    }
}
