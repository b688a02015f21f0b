/*
 * Requests a conversation with the given user from the conversations API and returns its reply
 * envelope.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ConversationEnvelopeDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.UserDto

internal suspend fun createOrGetConversation(
    user: UserDto,
    contactPhones: List<String>,
): ConversationEnvelopeDto {
    val api = ServiceLocator.conversationsApi
    // Only the user's id is sent, alongside the contact phones unchanged.
    return api.createOrGet(
        CreateConversationRequestDto(
            participantUserId = user.id,
            contactPhones = contactPhones,
        )
    )
}
