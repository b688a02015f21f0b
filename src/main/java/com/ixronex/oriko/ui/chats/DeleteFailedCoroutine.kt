/*
 * Suspending wrapper that passes a client message id to the controller's deleteFailed.
 */
package com.ixronex.oriko.ui.chats

internal class DeleteFailedCoroutine(
    private val controller: ChatController,
    private val id: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        controller.deleteFailed(id)
    }
}
