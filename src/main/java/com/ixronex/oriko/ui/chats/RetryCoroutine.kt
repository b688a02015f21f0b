/*
 * Suspending wrapper that asks the controller to retry a message by its client id.
 */
package com.ixronex.oriko.ui.chats

internal class RetryCoroutine(
    private val controller: ChatController,
    private val id: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        controller.retry(id)
    }
}
