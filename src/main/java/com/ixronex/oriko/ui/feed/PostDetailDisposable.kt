package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or restarts on key change.
 */
class PostDetailDisposable : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release on dispose.
    }
}
