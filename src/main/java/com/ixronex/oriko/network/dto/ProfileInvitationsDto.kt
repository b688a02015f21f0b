/*
 * Serializable wrapper that holds a list of profile invitations in one field.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileInvitationsDto(val invitations: List<ProfileInvitationDto>)
