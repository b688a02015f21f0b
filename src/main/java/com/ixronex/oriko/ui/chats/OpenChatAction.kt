/*
 * Hands the conversation unchanged to the supplied open callback.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.ConversationDto

internal fun openChatAction(onOpenChat: (ConversationDto) -> Unit, conversation: ConversationDto) {
    onOpenChat(conversation)
}
