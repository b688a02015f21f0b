package com.ixronex.oriko.realtime

import io.socket.client.Ack
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes [cont] with the first acknowledgement argument as text, or an empty string when there is none.
 */
class AckCallback(
    private val cont: CancellableContinuation<String>,
) : Ack {
    override fun call(vararg args: Any?) {
        // An ack can come after cancellation or more than once; resuming a finished continuation
        // throws.
        if (!cont.isActive) return
        val text = args.firstOrNull()?.toString().orEmpty()
        cont.resume(text)
    }
}
