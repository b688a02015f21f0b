/*
 * Wraps a member list, serialized as an object with one members field.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileMembersDto(val members: List<ProfileMemberDto>)
