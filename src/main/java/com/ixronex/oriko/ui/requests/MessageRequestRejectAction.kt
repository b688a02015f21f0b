/*
 * Turns rejecting one message request into a no-argument callback that hands its stored request to
 * the controller.
 */
package com.ixronex.oriko.ui.requests

import com.ixronex.oriko.network.dto.MessageRequestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageRequestRejectAction(private val scope: CoroutineScope, private val controller: MessageRequestsController, private val dto: MessageRequestDto) : () -> Unit {
    override fun invoke() {
        launchReject()
    }
    private fun launchReject() {
        // Every invoke launches its own coroutine, so calling it twice runs reject twice.
        scope.launch {
            controller.reject (dto )
        }
    }
}
