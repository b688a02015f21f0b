/*
 * Serializable wrapper requiring exactly one conversation, stored under the conversation key.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.ConversationDto
import kotlinx.serialization.Serializable

@Serializable
data class ConversationEnvelopeDto(
    val conversation: ConversationDto,
)
