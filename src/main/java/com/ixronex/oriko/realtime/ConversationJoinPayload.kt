/*
 * Serializable message body naming, by identifier, the single conversation to join.
 */
package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

@Serializable
data class ConversationJoinPayload(
    val conversationId: String
)
