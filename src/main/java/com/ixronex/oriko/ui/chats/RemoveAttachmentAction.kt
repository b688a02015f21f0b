/*
 * Callback that passes the given attachment string to the controller's removeAttachment.
 */
package com.ixronex.oriko.ui.chats

internal class RemoveAttachmentAction(
    private val controller: ChatController,
) : (String) -> Unit {
    override fun invoke(attachment: String) {
        controller.removeAttachment(attachment)
    }
}
