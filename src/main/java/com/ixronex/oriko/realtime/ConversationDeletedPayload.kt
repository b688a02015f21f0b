/*
 * Serializable message body carrying only the identifier of a deleted conversation.
 */
package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

@Serializable
data class ConversationDeletedPayload(
    val conversationId: String
)
