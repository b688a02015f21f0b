/*
 * Describes one conversation as a serializable network record, carrying its participants, optional
 * latest message, unread count, mute time and encryption flag.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must appear in the input or decoding fails, while the nullable ones
 * default to null when absent.
 */
@Serializable
data class ConversationDto(
    val id: String,
    val isGroup: Boolean,
    val name: String? = null,
    val description: String? = null,
    val avatarUrl: String? = null,
    val createdAt: String,
    val participants: List<ConversationParticipantDto>,
    val lastMessage: MessageDto? = null,
    val unreadCount: Int,
    val mutedUntil: String? = null,
    val encryptionEnabled: Boolean,
)
