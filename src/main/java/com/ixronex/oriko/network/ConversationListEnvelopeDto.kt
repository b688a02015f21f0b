/*
 * Serializable wrapper that decodes a JSON object holding a conversations array.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.ConversationDto
import kotlinx.serialization.Serializable

@Serializable
data class ConversationListEnvelopeDto(
    val conversations: List<ConversationDto>,
)
