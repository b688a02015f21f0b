/*
 * Serializable request body inviting one user, by ID, with a ProfileRole.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateInvitationRequestDto(
    val invitedUserId: String,
    val role: ProfileRole
)
