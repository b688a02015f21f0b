/*
 * Emitter listener that resumes a suspended wait with true.
 */
package com.ixronex.oriko.realtime

import io.socket.emitter.Emitter
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class WaitForConnectionListener(
    private val cont: CancellableContinuation<Boolean>,
) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        // The guard keeps a cancelled or already-resumed wait from being resumed.
        if (cont.isActive) cont.resume(true)
    }
}
