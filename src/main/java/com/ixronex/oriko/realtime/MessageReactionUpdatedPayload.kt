/*
 * Holds one message's reaction list, identified by conversation and message ids, for kotlinx
 * serialization.
 */
package com.ixronex.oriko.realtime

import com.ixronex.oriko.network.dto.MessageReactionDto
import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionUpdatedPayload(
    val conversationId: String,
    val messageId: String,
    val reactions: List<MessageReactionDto>,
)
