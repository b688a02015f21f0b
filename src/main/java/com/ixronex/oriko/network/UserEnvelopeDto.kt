/*
 * Serializable wrapper for JSON whose top-level `user` field holds a `UserDto`.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.UserDto
import kotlinx.serialization.Serializable

@Serializable
data class UserEnvelopeDto(
    val user: UserDto,
)
