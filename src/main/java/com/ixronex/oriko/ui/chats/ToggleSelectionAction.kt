/*
 * Callback that passes its message id to the controller's toggleSelection each time it is invoked.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto

internal class ToggleSelectionAction(
    private val controller: ChatController,
    private val message: MessageDto
) : () -> Unit {
    override fun invoke() {
        controller.toggleSelection(message.id)
    }
}
