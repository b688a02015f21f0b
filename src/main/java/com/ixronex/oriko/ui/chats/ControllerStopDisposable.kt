package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.DisposableEffectResult

internal class ControllerStopDisposable(
    private val controller: ChatController
) : DisposableEffectResult {
    override fun dispose() {
        // Runs whenever the effect leaves composition or its keys change.
        controller.stop()
    }
}
