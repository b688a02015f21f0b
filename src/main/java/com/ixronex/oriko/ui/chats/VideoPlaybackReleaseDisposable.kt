package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.DisposableEffectResult

internal class VideoPlaybackReleaseDisposable(
    private val videoPlayback: VideoCirclePlaybackCoordinator
) : DisposableEffectResult {
    override fun dispose() {
        // Releases video playback on every disposal, including key changes.
        videoPlayback.release()
    }
}
