/*
 * Serializable post-creation payload; null defaults let callers and decoders omit body or media.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostRequestDto(
    val profileId: String,
    val body: String? = null,
    val media: List<CreatePostMediaDto>? = null
)
