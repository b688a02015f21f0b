/*
 * Wraps one PostCommentDto under a single "comment" key for kotlinx serialization.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentEnvelopeDto(
    val comment: PostCommentDto,
)
