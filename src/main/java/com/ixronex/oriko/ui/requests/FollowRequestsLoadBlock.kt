/*
 * Adapts the follow-request controller's load to a suspend block that takes a coroutine scope.
 */
package com.ixronex.oriko.ui.requests

import kotlinx.coroutines.CoroutineScope

private class FollowRequestsLoadBlock(private val controller: FollowRequestsController) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused; load runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        controller.load()
    }
}
