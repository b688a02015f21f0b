/*
 * Serializable post payload holding body, media, counters and viewer permissions, plus a helper
 * that returns a copy after a like toggle.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostDto(
    val id: String,
    val profile: PostProfileSummaryDto,
    val body: String? = null,
    val media: List<PostMediaDto> = emptyList(),
    val likeCount: Int,
    val shareCount: Int,
    val commentCount: Int,
    val likedByViewer: Boolean,
    val canDelete: Boolean,
    val canEdit: Boolean,
    val createdAt: String,
    val editedAt: String? = null,
) {
    fun withLike(liked: Boolean): PostDto {
        // Shifts likeCount by one and floors it at zero, so unliking with 0 stays 0 and liking
        // with 4 gives 5.
        return copy(
            likedByViewer = liked,
            likeCount = (likeCount + if (liked) 1 else -1).coerceAtLeast(0),
        )
    }
}
