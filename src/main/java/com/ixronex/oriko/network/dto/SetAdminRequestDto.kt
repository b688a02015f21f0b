/*
 * Serializable pairing of a user id string with an isAdmin boolean flag.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SetAdminRequestDto(
    val userId: String,
    val isAdmin: Boolean
)
