package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Detaches [listener] and releases [player] when the composable leaves composition. */
internal class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first so no callback writes state during or after release.
        player.removeListener(listener)
        // A released player cannot be reused; a new one is needed.
        player.release()
    }
}
