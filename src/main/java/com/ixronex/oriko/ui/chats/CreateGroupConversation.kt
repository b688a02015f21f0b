package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ConversationEnvelopeDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateGroupConversationRequestDto
import com.ixronex.oriko.network.dto.UserDto

/**
 * Participants are the ids of the selected users; an empty selection sends an empty list.
 */
internal suspend fun createGroupConversation(
    name: String,
    selected: Map<String, UserDto>,
): ConversationEnvelopeDto {
    val api = ServiceLocator.conversationsApi
    return api.createGroup(
        CreateGroupConversationRequestDto(
            name = name,
            participantUserIds = selected.keys.toList(),
        )
    )
}
