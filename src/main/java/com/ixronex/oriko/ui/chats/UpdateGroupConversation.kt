/*
 * Sends a group-info update that targets the conversation by its id and returns the conversations
 * API's envelope.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ConversationEnvelopeDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.UpdateGroupInfoRequestDto

/**
 * Sets the uploaded image URL on the group conversation.
 */
internal suspend fun updateGroupConversation(
    conversation: ConversationDto,
    uploadedUrl: String,
): ConversationEnvelopeDto {
    val api = ServiceLocator.conversationsApi
    // Of the conversation, only its id is used.
    return api.updateGroupInfo(
        conversationId = conversation.id,
        body = UpdateGroupInfoRequestDto(avatarUrl = uploadedUrl),
    )
}
