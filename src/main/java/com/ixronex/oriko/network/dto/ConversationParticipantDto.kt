/*
 * Holds one conversation participant as kotlinx.serialization decodes it from the network.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails if userId, displayName, isOwner or isAdmin is absent, while the other fields fall
 * back to their defaults.
 */
@Serializable
data class ConversationParticipantDto(
    val userId: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val username: String? = null,
    val isOwner: Boolean,
    val isAdmin: Boolean,
    val isSystemAccount: Boolean = false,
    val hasPublicProfile: Boolean = false,
    val lastReadAt: String = "",
)
