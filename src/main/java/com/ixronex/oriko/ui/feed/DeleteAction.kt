/*
 * Binds one post so that invoking this suspending action asks the feed controller to delete it.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

internal class DeleteAction(
    private val controller: FeedController,
    private val post: PostDto,
) {
    suspend operator fun invoke() {
        controller.delete(post)
    }
}
