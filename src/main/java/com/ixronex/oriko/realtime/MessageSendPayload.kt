/*
 * Serializable realtime payload for sending one message: two required ids plus optional body,
 * encryption fields, attachments and reply or shared-post references.
 */
package com.ixronex.oriko.realtime

import com.ixronex.oriko.network.dto.MessageAttachmentInputDto
import kotlinx.serialization.Serializable

/**
 * Every field except the two ids defaults to null, so callers set only what a message uses.
 */
@Serializable
data class MessageSendPayload(
    val conversationId: String,
    val clientMessageId: String,
    val body: String? = null,
    val nonce: String? = null,
    val encrypted: Boolean? = null,
    val notificationBody: String? = null,
    val attachments: List<MessageAttachmentInputDto>? = null,
    val replyToId: String? = null,
    val sharedPostId: String? = null
)
