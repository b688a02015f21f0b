/*
 * Serializable user identity; username and avatarUrl may be missing, which decodes to null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileInvitationUserDto(
    val userId: String,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null,
)
