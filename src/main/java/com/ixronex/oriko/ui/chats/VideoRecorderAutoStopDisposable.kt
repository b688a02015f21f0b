package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.DisposableEffectResult

internal class VideoRecorderAutoStopDisposable(
    private val videoRecorder: VideoCircleRecorder
) : DisposableEffectResult {
    override fun dispose() {
        // Nulling the callback on dispose stops the recorder from holding this effect's auto-stop
        // handler.
        videoRecorder.onAutoStop = null
    }
}
