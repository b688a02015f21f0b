/*
 * Serializable body whose only field is a list of user id strings.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddParticipantsRequestDto(
    val userIds: List<String>,
)
