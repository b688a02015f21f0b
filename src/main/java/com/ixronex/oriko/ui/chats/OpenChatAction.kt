package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.ConversationDto

/**
 * Hands the conversation straight to onOpenChat and changes no state here.
 */
internal fun OpenChatAction(onOpenChat: (ConversationDto) -> Unit, conversation: ConversationDto) {
    onOpenChat(conversation)
}
