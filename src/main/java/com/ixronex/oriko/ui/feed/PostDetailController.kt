package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostCommentDto

/**
 * Returns the same comment with the viewer's like applied, adjusting
 * `likeCount` by one and never letting it drop below zero.
 */
internal fun PostCommentDto.withLike(liked: Boolean): PostCommentDto =
    copy(
        liked = liked,
        likeCount = (likeCount + if (liked) 1 else -1).coerceAtLeast(0),
    )
