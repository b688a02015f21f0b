/*
 * Attachment callback bound to one message; invoking it puts the message and the chosen
 * attachment's id into shared Compose state.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.AttachmentDto
import com.ixronex.oriko.network.dto.MessageDto

internal class AttachmentSelectedHandler(
    private val message: MessageDto,
    private val mediaViewerState: MutableState<Pair<MessageDto, String>?>
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) {
        // Writing the state notifies Compose readers of the new pair.
        mediaViewerState.value = message to attachment.id
    }
}
