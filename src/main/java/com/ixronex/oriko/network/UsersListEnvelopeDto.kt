/*
 * Wraps the list that the search endpoint returns under a users key.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.UserDto
import kotlinx.serialization.Serializable

@Serializable
data class UsersListEnvelopeDto(
    val users: List<UserDto>,
)
