/*
 * Serializable user record; only username may be missing, then null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUserDto(
    val userId: String,
    val username: String? = null,
    val displayName: String,
    val createdAt: String,
)
