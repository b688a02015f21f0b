/*
 * Turns accepting one message request into a no-argument callback that hands its stored request to
 * the controller.
 */
package com.ixronex.oriko.ui.requests

import com.ixronex.oriko.network.dto.MessageRequestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageRequestAcceptAction(private val scope: CoroutineScope, private val controller: MessageRequestsController, private val dto: MessageRequestDto) : () -> Unit {
    override fun invoke() {
        launchAccept()
    }
    private fun launchAccept() {
        // Every invoke launches its own coroutine, so calling it twice runs accept twice.
        scope.launch {
            controller.accept (dto )
        }
    }
}
