/*
 * Holds voice-message playback status as one immutable value: which URL plays or loads, position
 * and duration in milliseconds, and speed.
 */
package com.ixronex.oriko.ui.chats

data class VoicePlaybackState(
    val playingUrl: String? = null,
    val loadingUrl: String? = null,
    val isPlaying: Boolean = false,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
    val isSeekable: Boolean = false,
    val playbackSpeed: PlaybackSpeed = PlaybackSpeed.NORMAL,
)
