/*
 * Serializable request body holding a required display name and an optional bio that defaults to
 * null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatePublicProfileRequestDto(
    val displayName: String,
    val bio: String? = null
)
