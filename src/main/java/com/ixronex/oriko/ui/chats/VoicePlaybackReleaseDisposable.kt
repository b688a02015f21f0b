package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.DisposableEffectResult

internal class VoicePlaybackReleaseDisposable(
    private val voicePlayback: VoicePlaybackCoordinator
) : DisposableEffectResult {
    override fun dispose() {
        // Releases voice playback on every disposal, including key changes.
        voicePlayback.release()
    }
}
