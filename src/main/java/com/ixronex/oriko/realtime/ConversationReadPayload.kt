/*
 * Serializable payload holding a conversation ID, reader ID and readAt string.
 */
package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

@Serializable
data class ConversationReadPayload(
    val conversationId: String,
    val readAt: String,
    val readerId: String
)
