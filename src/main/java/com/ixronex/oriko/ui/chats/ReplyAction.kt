/*
 * Callback that hands its whole message to the controller as the reply target.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto

internal class ReplyAction(
    private val controller: ChatController,
    private val message: MessageDto
) : () -> Unit {
    override fun invoke() {
        controller.setReplyingTo(message)
    }
}
