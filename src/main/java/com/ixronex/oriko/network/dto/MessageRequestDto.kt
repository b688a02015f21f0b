/*
 * Serializable message request between two parties; an absent conversationId or respondedAt
 * decodes as null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageRequestDto(
    val id: String,
    val sender: MessageRequestPartyDto,
    val recipient: MessageRequestPartyDto,
    val introText: String,
    val status: MessageRequestStatus,
    @Serializable(with = MessageRequestInboxCategorySerializer::class)
    val inboxCategory: MessageRequestInboxCategory,
    val conversationId: String? = null,
    val createdAt: String,
    val respondedAt: String? = null
)
