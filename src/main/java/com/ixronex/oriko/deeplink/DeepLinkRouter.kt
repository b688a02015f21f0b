package com.ixronex.oriko.deeplink

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide holder for an incoming deep link. Links are fed in via [handle] or
 * [route]; consumers collect [pending] and [consume] once acted on.
 */
object DeepLinkRouter {
    private val _pending = MutableStateFlow<DeepLink?>(null)
    val pending: StateFlow<DeepLink?> = _pending.asStateFlow()

    /** Parses [uri] and publishes it if recognised; unrecognised URIs are ignored. */
    fun handle(uri: Uri) {
        val link = DeepLink.parse(uri)
        // Only the newest link is kept: a new one replaces an unconsumed one. A link equal to the
        // current value does not emit again.
        if (link != null) _pending.value = link
    }

    /** Publishes an already-typed link. */
    fun route(link: DeepLink) {
        _pending.value = link
    }

    /** Clears the pending link after the consumer acted on it. */
    fun consume() {
        // Null means nothing is pending, and collectors should skip it.
        _pending.value = null
    }
}
