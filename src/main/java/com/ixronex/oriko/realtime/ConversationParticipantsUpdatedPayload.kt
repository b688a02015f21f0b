/*
 * Serializable payload pairing a conversation ID with a list of participant DTOs.
 */
package com.ixronex.oriko.realtime

import com.ixronex.oriko.network.dto.ConversationParticipantDto
import kotlinx.serialization.Serializable

@Serializable
data class ConversationParticipantsUpdatedPayload(
    val conversationId: String,
    val participants: List<ConversationParticipantDto>
)
