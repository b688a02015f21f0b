/*
 * Carries one profile invitation for kotlinx.serialization, with both users, role, status and
 * timestamps kept as raw strings.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets input omit profileAvatarUrl and respondedAt, which then default to
 * null.
 */
@Serializable
data class ProfileInvitationDto(
    val id: String,
    val profileId: String,
    val profileDisplayName: String,
    val profileAvatarUrl: String? = null,
    val invitedUser: ProfileInvitationUserDto,
    val invitedByUser: ProfileInvitationUserDto,
    val role: ProfileRole,
    val status: ProfileInvitationStatus,
    val createdAt: String,
    val respondedAt: String? = null
)
