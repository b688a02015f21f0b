/*
 * Carries one post comment decoded with kotlinx.serialization, including viewer permissions and
 * like state.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Only asProfile, editedAt and replyTo may be missing from input, becoming null; any other missing
 * field fails decoding.
 */
@Serializable
data class PostCommentDto(
    val id: String,
    val postId: String,
    val author: CommentAuthorDto,
    val asProfile: CommentAsProfileDto? = null,
    val body: String,
    val createdAt: String,
    val editedAt: String? = null,
    val canDelete: Boolean,
    val canEdit: Boolean,
    val likeCount: Int,
    val likedByViewer: Boolean,
    val replyTo: CommentReplyToDto? = null,
)
