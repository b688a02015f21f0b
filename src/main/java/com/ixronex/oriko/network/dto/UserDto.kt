/*
 * Holds a user's serializable profile fields for network exchange.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing and decode as null; a missing id, email or displayName makes
 * decoding throw.
 */
@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val username: String? = null,
    val phone: String? = null,
    val displayName: String,
    val publicKey: String? = null,
    val avatarUrl: String? = null,
    val messagePrivacy: MessagePrivacy? = null,
    val deletionRequestedAt: String? = null,
)
