/*
 * Wraps one ProfileInvitationDto under an "invitation" key for kotlinx serialization.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileInvitationEnvelopeDto(
    val invitation: ProfileInvitationDto,
)
