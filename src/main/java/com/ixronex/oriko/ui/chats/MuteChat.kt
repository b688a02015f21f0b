/*
 * Mutes a conversation by passing its id and the until string unchanged to the controller's
 * setMuted.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.ConversationDto

internal suspend fun muteChat(
    controller: ChatListController,
    conversation: ConversationDto,
    until: String,
) {
    controller.setMuted(conversation.id, until)
}
