/*
 * Serializable wrapper whose conversation may be null, defaulting to null when omitted.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.ConversationDto
import kotlinx.serialization.Serializable

@Serializable
data class ConversationEnvelopeNullableDto(
    val conversation: ConversationDto? = null,
)
