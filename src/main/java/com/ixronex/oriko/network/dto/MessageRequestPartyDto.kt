/*
 * Serializable user info; username and avatarUrl default to null when absent.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageRequestPartyDto(
    val userId: String,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null
)
