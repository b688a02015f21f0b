/*
 * Copies ExoPlayer callbacks into Compose state. When the player is ready it records readiness and
 * duration and starts playback. At the end it rewinds to the start, and every playing change
 * updates the flag.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Drives [isPrepared], [durationMs], [positionMs], and [isPlaying]. */
internal class VideoPlayerListener(
    private val player: ExoPlayer,
    private val isPrepared: MutableState<Boolean>,
    private val durationMs: MutableIntState,
    private val positionMs: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                isPrepared.value = true
                // An unknown duration is negative, so it is clamped to 0 before the Long is
                // narrowed to Int milliseconds.
                durationMs.intValue = player.duration.coerceAtLeast(0).toInt()
                // This runs on every return to READY, including after buffering or a seek, so
                // playback resumes each time.
                player.play()
            }
            Player.STATE_ENDED -> {
                positionMs.intValue = 0
                // A seek from the ended state goes back through READY, where the branch above
                // calls play() again.
                player.seekTo(0)
            }
            else -> Unit
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }
}
