/*
 * Turns accepting one follow request into a no-argument callback that hands its stored request to
 * the controller.
 */
package com.ixronex.oriko.ui.requests

import com.ixronex.oriko.network.dto.FollowRequestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FollowRequestAcceptAction(private val scope: CoroutineScope, private val controller: FollowRequestsController, private val dto: FollowRequestDto) : () -> Unit {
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
