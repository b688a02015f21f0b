/*
 * Wraps the controller's clearReplyingTo call as a no-argument callback.
 */
package com.ixronex.oriko.ui.chats

internal class ClearReplyingToAction(
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() {
        controller.clearReplyingTo()
    }
}
