/*
 * Turns a like tap into a coroutine, launched in the given scope, that runs ToggleLikeAction for
 * the bound post.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleLikeClick(
    private val scope: CoroutineScope,
    private val controller: FeedController,
    private val post: PostDto,
) : () -> Unit {
    override fun invoke() {
        // Each tap launches a separate coroutine, and the click returns without waiting for the
        // toggle.
        scope.launch {
            ToggleLikeAction(
                controller = controller,
                post = post,
            )()
        }
    }
}
