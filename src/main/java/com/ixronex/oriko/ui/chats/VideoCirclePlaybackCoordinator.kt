/*
 * Plays one video-circle URL at a time through a single ExoPlayer that draws into a
 * caller-supplied TextureView, and publishes loading, playing, position, duration and speed as a
 * StateFlow. toggle either pauses or resumes the current player, or calls stop and builds a new
 * player. That player's listener starts playback on READY, starts a 100 ms position poll and
 * proximity monitoring, and calls stop when the clip ends or fails. seek and cyclePlaybackSpeed
 * act only on the URL held in playingUrl. release is meant to be called last, because it cancels
 * the scope the poll runs in.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import android.graphics.Matrix
import android.view.TextureView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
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

@OptIn(UnstableApi::class)
class VideoCirclePlaybackCoordinator(private val context: Context) {

    private val _state = MutableStateFlow(VideoPlaybackState())
    val state: StateFlow<VideoPlaybackState> = _state.asStateFlow()

    /**
     * Runs on Dispatchers.Main, so the poll reads the player on the main thread, and uses
     * SupervisorJob, so one failed child does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: ExoPlayer? = null
    private var progressJob: Job? = null
    /**
     * Records that beginMonitoring was called, so stop calls endMonitoring once for each begin.
     */
    private var monitoring = false
    private val proximityRouter = ProximityAudioRouter.get(context)
    /**
     * Lives outside any one player and is applied to each new player, so a chosen speed carries
     * over to the next clip.
     */
    private var currentSpeed = PlaybackSpeed.NORMAL

    fun cyclePlaybackSpeed(url: String) {
        // Taps during loading are ignored, because playingUrl is set only once the player reaches
        // READY.
        if (_state.value.playingUrl != url) return
        currentSpeed = currentSpeed.next()
        player?.setPlaybackSpeed(currentSpeed.factor)
        _state.value = _state.value.copy(playbackSpeed = currentSpeed)
    }

    fun toggle(url: String, textureView: TextureView) {
        // A second tap on the same URL while it is still loading also takes this branch, so the
        // load is not restarted.
        val currentUrl = player?.currentMediaItem?.localConfiguration?.uri?.toString()
        if (player != null && currentUrl == url) {
            if (player!!.isPlaying) player!!.pause() else player!!.play()
            return
        }

        // Releases any previous player and resets the state before the new one is built.
        stop()
        _state.value = VideoPlaybackState(loadingUrl = url)

        val newPlayer = ExoPlayer.Builder(context).build().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            setVideoTextureView(textureView)
            repeatMode = Player.REPEAT_MODE_OFF
            setPlaybackSpeed(currentSpeed.factor)

            addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Apply center-crop transform so the video fills the
                    // circular container without stretching.
                    val vw = videoSize.width
                    val vh = videoSize.height
                    val tw = textureView.width.toFloat()
                    val th = textureView.height.toFloat()
                    // Skips the transform while the view has no layout size or the video size is
                    // unknown, which also avoids dividing by zero.
                    if (tw <= 0 || th <= 0 || vw <= 0 || vh <= 0) return

                    val viewAspect = tw / th
                    val videoAspect = vw.toFloat() / vh.toFloat()

                    val scaleX: Float
                    val scaleY: Float
                    // Example: a 400x400 view (aspect 1) and a 640x480 video (aspect 1.333) give
                    // scaleX 1.333 and scaleY 1. The x translation is (400-533.3)/2 = -66.7, so
                    // 66.7 px is cropped from each side.
                    if (videoAspect > viewAspect) {
                        // Video is wider than the view — fill height and
                        // crop sides.
                        scaleX = videoAspect / viewAspect
                        scaleY = 1f
                    } else {
                        // Video is taller than the view — fill width and
                        // crop top/bottom.
                        scaleX = 1f
                        scaleY = viewAspect / videoAspect
                    }

                    val matrix = Matrix()
                    matrix.setScale(scaleX, scaleY)
                    // Center the scaled content.
                    matrix.postTranslate(
                        (tw - tw * scaleX) / 2f,
                        (th - th * scaleY) / 2f,
                    )
                    textureView.setTransform(matrix)
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // Ignores later READY events for this player, such as after a seek or
                            // rebuffer, when loadingUrl is already null. This means the poll and
                            // monitoring start only once per player.
                            if (_state.value.loadingUrl != url) return
                            play()
                            _state.value = VideoPlaybackState(
                                playingUrl = url,
                                isPlaying = true,
                                loadingUrl = null,
                                positionMs = 0,
                                durationMs = duration.coerceAtLeast(0).toInt(),
                                playbackSpeed = currentSpeed,
                            )
                            progressJob = scope.launch {
                                delay(100L)
                                while (true) {
                                    // The loop exits once stop has cleared the player, and stop
                                    // also cancels this job.
                                    val p = player ?: break
                                    _state.value = _state.value.copy(
                                        positionMs = p.currentPosition.toInt(),
                                    )
                                    delay(100L)
                                }
                            }
                            monitoring = true
                            proximityRouter.beginMonitoring { near ->
                                if (_state.value.playingUrl != url) return@beginMonitoring
                                if (near) {
                                    val earpiece = ProximityAudioRouter.findEarpieceDevice(context)
                                    setPreferredAudioDevice(earpiece)
                                } else {
                                    setPreferredAudioDevice(null)
                                    pause()
                                }
                            }
                        }
                        // The end of the clip releases everything and resets the state to empty.
                        Player.STATE_ENDED -> this@VideoCirclePlaybackCoordinator.stop()
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (_state.value.playingUrl == url) {
                        _state.value = _state.value.copy(isPlaying = isPlaying)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    this@VideoCirclePlaybackCoordinator.stop()
                }
            })

            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
        player = newPlayer
    }

    fun seek(url: String, positionMs: Int) {
        val p = player ?: return
        if (_state.value.playingUrl != url) return
        // The state is updated right away instead of waiting for the next poll tick.
        p.seekTo(positionMs.toLong())
        _state.value = _state.value.copy(positionMs = positionMs)
    }

    fun stop() {
        progressJob?.cancel()
        progressJob = null
        // runCatching keeps a failed release from skipping the reset steps below.
        player?.let { runCatching { it.release() } }
        player = null
        _state.value = VideoPlaybackState()
        if (monitoring) {
            monitoring = false
            proximityRouter.endMonitoring()
        }
    }

    fun release() {
        stop()
        // After this the scope starts no new coroutines, so a later toggle would get no position
        // updates.
        scope.cancel()
    }
}
