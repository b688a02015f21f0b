/*
 * Serializable chat message record: an optional body with nonce and an encryption flag,
 * attachments, string timestamps, reply, forward and shared-post previews, a message kind, system
 * actor and target names, and reactions.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, conversationId, senderId, encrypted or createdAt is missing, since they
 * have no defaults; other absent fields fall back to null, empty lists or TEXT, and type is read
 * through MessageKindSerializer.
 */
@Serializable
data class MessageDto(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val body: String? = null,
    val nonce: String? = null,
    val encrypted: Boolean,
    val attachments: List<AttachmentDto> = emptyList(),
    val createdAt: String,
    val editedAt: String? = null,
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val clientMessageId: String? = null,
    val replyTo: ReplyPreviewDto? = null,
    val forwardedFrom: ForwardedFromDto? = null,
    val sharedPost: SharedPostSummaryDto? = null,
    @Serializable(with = MessageKindSerializer::class)
    val type: MessageKind = MessageKind.TEXT,
    val systemActorName: String? = null,
    val systemTargetName: String? = null,
    val reactions: List<MessageReactionDto> = emptyList(),
)
