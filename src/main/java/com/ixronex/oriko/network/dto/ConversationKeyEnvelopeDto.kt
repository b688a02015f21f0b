package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Конверт с ключом диалога.
 */
@Serializable
data class ConversationKeyEnvelopeDto(
    val conversationId: String,
    val encryptedKey: String,
    val nonce: String,
    val senderPublicKey: String
)
