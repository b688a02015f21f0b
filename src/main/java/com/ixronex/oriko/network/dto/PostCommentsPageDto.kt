package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Serializable with kotlinx.serialization; a payload without nextCursor still decodes, leaving it
 * null.
 */
@Serializable
data class PostCommentsPageDto(
    val comments: List<PostCommentDto>,
    val nextCursor: String? = null
)
