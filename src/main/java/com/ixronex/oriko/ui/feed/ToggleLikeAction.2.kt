package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

/**
 * Suspends while the controller toggles the like on this post.
 */
internal suspend fun toggleLikeAction(controller: PublicProfileController, post: PostDto) {
    controller.toggleLike(post)
}
