package com.ixronex.oriko.realtime

import io.socket.client.Socket
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Emit with acknowledgement; resumes with the ack payload as text.
 * The wait is cancellable.
 */
internal suspend fun Socket.emitAckResultText(event: String, payload: JSONObject): String =
    suspendCancellableCoroutine { cont ->
        emit(event, arrayOf<Any>(payload), AckCallback(cont))
    }
