/*
 * Serializable request body that carries only the new post body text.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePostRequestDto(
    val body: String
)
