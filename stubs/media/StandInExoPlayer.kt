/*
 * A proxy player that decodes nothing. It answers only the calls handled below and keeps their
 * values for tests to read through latest.
 */
package com.ixronex.oriko.stubs.media

import android.media.AudioDeviceInfo
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands for media3's ExoPlayer, which has no codecs to decode with under Robolectric: a Robolectric
 * shadow of ExoPlayer.Builder whose build() gives a player that is ready as soon as it is prepared,
 * never advances by itself, and keeps what it is told (speed, position, preferred audio device).
 */
@Implements(className = "androidx.media3.exoplayer.ExoPlayer\$Builder", isInAndroidSdk = false)
class ShadowExoPlayerBuilder {
    @Implementation
    fun build(): ExoPlayer = StandInExoPlayer().also { StandInExoPlayer.latest = it }.player
}

class StandInExoPlayer : InvocationHandler {
    val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java), this) as ExoPlayer
    private val listeners = mutableListOf<Player.Listener>()
    private val main = Handler(Looper.getMainLooper())
    private var mediaItem: MediaItem? = null
    private var playing = false
    private var position = 0L
    var speed = 1f
        private set
    var preferredAudioDevice: AudioDeviceInfo? = null
        private set

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "addListener" -> listeners += args!![0] as Player.Listener
            "removeListener" -> listeners -= args!![0] as Player.Listener
            "setMediaItem" -> mediaItem = args!![0] as MediaItem
            "getCurrentMediaItem" -> return mediaItem
            "prepare" -> main.post { listeners.toList().forEach { it.onPlaybackStateChanged(Player.STATE_READY) } }
            "play", "pause" -> if (playing != (method.name == "play")) {
                playing = !playing
                listeners.toList().forEach { it.onIsPlayingChanged(playing) }
            }
            "isPlaying" -> return playing
            "getDuration" -> return 2_000L
            "getCurrentPosition" -> return position
            "isCurrentMediaItemSeekable" -> return true
            "seekTo" -> position = args!!.last() as Long
            "setPlaybackSpeed" -> speed = args!![0] as Float
            "setPreferredAudioDevice" -> preferredAudioDevice = args!![0] as AudioDeviceInfo?
            "release" -> listeners.clear()
            "hashCode" -> return System.identityHashCode(proxy)
            "equals" -> return proxy === args!![0]
        }
        // Calls not handled above return false, 0 or null; getPlaybackState, for example, gives 0,
        // which is not one of Player's state constants.
        return when (method.returnType) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            else -> null
        }
    }

    companion object {
        /** The player built last. */
        var latest: StandInExoPlayer? = null
    }
}
