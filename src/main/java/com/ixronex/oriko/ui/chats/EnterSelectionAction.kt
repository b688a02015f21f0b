/*
 * Callback that passes this message's id to the controller's enterSelection each time it is
 * invoked.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto

internal class EnterSelectionAction(
    private val controller: ChatController,
    private val message: MessageDto
) : () -> Unit {
    override fun invoke() {
        controller.enterSelection(message.id)
    }
}
