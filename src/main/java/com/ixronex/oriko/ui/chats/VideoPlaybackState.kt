/*
 * Holds one immutable snapshot of video playback: which URL is loading or playing, its progress,
 * and speed.
 */
package com.ixronex.oriko.ui.chats

data class VideoPlaybackState(
    val playingUrl: String? = null,
    val isPlaying: Boolean = false,
    val loadingUrl: String? = null,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
    val playbackSpeed: PlaybackSpeed = PlaybackSpeed.NORMAL,
)
