/*
 * Forwards a like toggle for one post to a controller: the class targets the feed controller, and
 * the top-level function targets a public profile controller.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

internal class ToggleLikeAction(
    private val controller: FeedController,
    private val post: PostDto,
) {
    suspend operator fun invoke() {
        controller.toggleLike(post)
    }
}

internal suspend fun toggleLikeAction(controller: PublicProfileController, post: PostDto) {
    controller.toggleLike(post)
}
