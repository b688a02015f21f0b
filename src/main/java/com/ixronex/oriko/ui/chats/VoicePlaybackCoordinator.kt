/*
 * Plays one voice note at a time with ExoPlayer and publishes its progress as a StateFlow for the
 * chat UI. toggle either pauses or resumes the current note, or stops everything and downloads the
 * file through AttachmentDownloadCache before building a fresh player. The player's listener moves
 * state from loading to playing, starts a 100 ms position poller and starts proximity monitoring.
 * stop tears all of that down and resets state, and seek and speed changes apply only to the URL
 * that is currently playing. release must be the last call, since it also cancels the coroutine
 * scope.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import android.net.Uri

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.ixronex.oriko.audio.ProximityAudioRouter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VoicePlaybackCoordinator(private val context: Context) {
    /**
     * Main dispatcher keeps player calls and state writes on one thread; SupervisorJob stops one
     * failed child job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val proximityRouter = ProximityAudioRouter.get(context)
    private val _state = MutableStateFlow(VoicePlaybackState())
    val state: StateFlow<VoicePlaybackState> = _state.asStateFlow()

    private var player: ExoPlayer? = null
    private var loadJob: Job? = null
    private var progressJob: Job? = null
    /**
     * Tracks whether beginMonitoring was called, so stop calls endMonitoring only once for each
     * begin.
     */
    private var monitoring = false
    /**
     * Kept outside the state and not reset by stop, so a chosen speed carries over to the next
     * note's player.
     */
    private var currentSpeed = PlaybackSpeed.NORMAL

    fun cyclePlaybackSpeed(url: String) {
        // Ignored while a note is only loading, because the state's playingUrl is set only once
        // the player is ready.
        if (_state.value.playingUrl != url) return
        currentSpeed = currentSpeed.next()
        player?.setPlaybackSpeed(currentSpeed.factor)
        _state.value = _state.value.copy(playbackSpeed = currentSpeed)
    }

    fun toggle(url: String) {
        val activePlayer = player
        // Same note with a live player: just flip play and pause. A toggle during loading finds
        // player still null and restarts the load.
        if (activePlayer != null && _state.value.playingUrl == url) {
            if (activePlayer.isPlaying) activePlayer.pause() else activePlayer.play()
            return
        }

        stop()
        _state.value = VoicePlaybackState(loadingUrl = url)
        loadJob = scope.launch {
            val fileName = Uri.parse(url).lastPathSegment ?: "voice_note.m4a"
            val file = AttachmentDownloadCache.file(context, url, fileName)
            if (file == null) {
                // Resets only if this URL is still the pending one, so a newer request's loading
                // state is not overwritten.
                if (_state.value.loadingUrl == url) _state.value = VoicePlaybackState()
                return@launch
            }
            // Another toggle or stop may have run while the download suspended; building a player
            // then would leave one nobody tracks.
            if (_state.value.loadingUrl != url) return@launch

            val exoPlayer = ExoPlayer.Builder(context).build()
            exoPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true
            )
            exoPlayer.setPlaybackSpeed(currentSpeed.factor)
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // The playing state is built with loadingUrl left at its default, so
                            // later READY transitions after buffering or seeking do not call play
                            // again or start a second poller.
                            if (_state.value.loadingUrl == url) {
                                exoPlayer.play()
                                _state.value = VoicePlaybackState(
                                    playingUrl = url,
                                    isPlaying = true,
                                    durationMs = exoPlayer.duration.coerceAtLeast(0L).toInt(),
                                    isSeekable = exoPlayer.isCurrentMediaItemSeekable,
                                    playbackSpeed = currentSpeed
                                )
                                // Publish the playback position every 100 ms while a player exists.
                                progressJob = scope.launch {
                                    // The loop ends on its own once stop sets player to null, as
                                    // well as through cancellation of progressJob.
                                    delay(100)
                                    while (player != null) {
                                        _state.value = _state.value.copy(
                                            positionMs = player?.currentPosition?.toInt() ?: 0
                                        )
                                        delay(100)
                                    }
                                }
                                monitoring = true
                                // Route to the earpiece when held to the ear; pause when moved away.
                                proximityRouter.beginMonitoring { shouldUseEarpiece ->
                                    if (_state.value.playingUrl != url) return@beginMonitoring
                                    if (shouldUseEarpiece) {
                                        exoPlayer.setPreferredAudioDevice(
                                            ProximityAudioRouter.findEarpieceDevice(context)
                                        )
                                    } else {
                                        exoPlayer.setPreferredAudioDevice(null)
                                        // Moving the phone away clears the earpiece preference and
                                        // also pauses, so audio does not suddenly come out of the
                                        // loudspeaker.
                                        exoPlayer.pause()
                                    }
                                }
                            }
                        }
                        // Reaching the end releases the player and returns to the idle state, like
                        // an explicit stop.
                        Player.STATE_ENDED -> stop()
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (_state.value.playingUrl == url) {
                        _state.value = _state.value.copy(isPlaying = isPlaying)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    stop()
                }
            })
            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            exoPlayer.prepare()
            // Assigned only after prepare, so while downloading player stays null and seek and
            // toggle treat the note as not yet playing.
            player = exoPlayer
        }
    }

    fun seek(url: String, positionMs: Int) {
        val exoPlayer = player ?: return
        if (_state.value.playingUrl != url) return
        exoPlayer.seekTo(positionMs.toLong())
        // Publishes the target position at once instead of waiting up to 100 ms for the poller.
        _state.value = _state.value.copy(positionMs = positionMs)
    }

    fun stop() {
        loadJob?.cancel()
        loadJob = null
        progressJob?.cancel()
        progressJob = null
        // runCatching keeps a failing release from skipping the state reset and the end of
        // monitoring below.
        player?.runCatching { release() }
        player = null
        _state.value = VoicePlaybackState()
        if (monitoring) {
            monitoring = false
            proximityRouter.endMonitoring()
        }
    }

    fun release() {
        stop()
        // After this the scope is cancelled, so a later toggle's launch never runs.
        scope.cancel()
    }
}
