/*
 * Forwards the bound post's id to the controller, which decides whether another page should be
 * loaded.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

internal class LoadMoreIfNeededAction(
    private val controller: FeedController,
    private val post: PostDto,
) {
    suspend operator fun invoke() {
        controller.loadMoreIfNeeded(post.id)
    }
}
