/*
 * Mutes a conversation on the server, wrapping the optional end time with
 * MuteConversationRequestDto.until, even when it is null.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.MuteConversationRequestDto
import com.ixronex.oriko.network.ServiceLocator

internal suspend fun muteConversation(conversationId: String, until: String?) {
    ServiceLocator.conversationsApi.mute(conversationId, MuteConversationRequestDto.until(until))
}
