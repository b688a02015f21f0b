package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

/**
 * Likes or unlikes the given post through the controller, suspending until done.
 */
private class ToggleLikeAction(
    private val controller: FeedController,
    private val post: PostDto,
) {
    suspend operator fun invoke() {
        controller.toggleLike(post)
    }
}
