/*
 * Serializable request body holding the replacement text for an existing comment.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCommentRequestDto(
    val body: String
)
