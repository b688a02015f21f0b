package com.ixronex.oriko.realtime

import io.socket.client.Socket
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits until [Socket] reports `connect`.
 */
internal suspend fun Socket.waitForConnection(): Boolean =
    suspendCancellableCoroutine { cont ->
        once(Socket.EVENT_CONNECT, WaitForConnectionListener(cont))
    }
