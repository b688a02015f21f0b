/*
 * Serializable request body for posting a comment; replyToId and profileId are optional and
 * default to null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateCommentRequestDto(
    val body: String,
    val replyToId: String? = null,
    val profileId: String? = null
)
