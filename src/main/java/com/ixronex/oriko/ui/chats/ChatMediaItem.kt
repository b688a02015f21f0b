/*
 * Pairs a chat message with one of its attachments, keyed by the attachment id.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.AttachmentDto
import com.ixronex.oriko.network.dto.MessageDto

data class ChatMediaItem(
    val message: MessageDto,
    val attachment: AttachmentDto,
    val isOwn: Boolean,
) {
    val id: String get() = attachment.id
}
