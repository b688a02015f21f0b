/*
 * Serializable request body carrying the new ProfileRole to assign to a member.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemberRoleRequestDto(
    val role: ProfileRole
)
