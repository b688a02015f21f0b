package com.ixronex.oriko.realtime

import io.socket.client.Socket
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits until [Socket] reports `connect`.
 */
internal suspend fun Socket.waitForConnection(): Boolean =
    suspendCancellableCoroutine { cont ->
        val listener = WaitForConnectionListener(cont)
        once(Socket.EVENT_CONNECT, listener)
        // A cancelled wait takes its listener off the socket.
        cont.invokeOnCancellation { off(Socket.EVENT_CONNECT, listener) }
    }
