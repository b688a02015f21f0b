package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Single-member response wrapper (`{ member }`).
 */
@Serializable
data class ProfileMemberEnvelopeDto(val member: ProfileMemberDto)
