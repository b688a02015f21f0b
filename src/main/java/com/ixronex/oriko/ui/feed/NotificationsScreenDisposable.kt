/*
 * Provides a DisposableEffect result whose dispose step does nothing at all.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.DisposableEffectResult

class NotificationsScreenDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
