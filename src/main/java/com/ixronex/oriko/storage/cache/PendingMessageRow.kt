/*
 * Pending outgoing message with its payload already decoded from payloadJson.
 */
package com.ixronex.oriko.storage.cache

import com.ixronex.oriko.realtime.MessageSendPayload

data class PendingMessageRow(
    val clientMessageId: String,
    val conversationId: String,
    val status: String,
    val localCreatedAt: String,
    val payload: MessageSendPayload,
)
