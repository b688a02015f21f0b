package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from decoded input without failing.
 */
@Serializable
data class MessageForwardPayload(
    val messageIds: List<String>,
    val targetConversationId: String,
    // Optional attachment for the forwarded messages.
    val attachmentId: String? = null,
    // Optional encrypted-forward bodies, keyed by messageId.
    val reencryptedBodies: List<MessageForwardBody>? = null,
)
