/*
 * Serializable record of a profile member, with their role and who added them.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing username or avatarUrl decodes as null.
 */
@Serializable
data class ProfileMemberDto(
    val userId: String,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null,
    val role: ProfileRole,
    val addedByUserId: String,
    val createdAt: String
)
