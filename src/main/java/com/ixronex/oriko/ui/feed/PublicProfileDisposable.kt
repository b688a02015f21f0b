/*
 * A Compose effect result whose dispose does nothing, so disposal releases nothing.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.DisposableEffectResult

private class PublicProfileDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
