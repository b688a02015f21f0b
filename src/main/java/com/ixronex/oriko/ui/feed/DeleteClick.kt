/*
 * Turns a delete tap into a coroutine, launched in the given scope, that runs a DeleteAction for
 * the bound post.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteClick(
    private val scope: CoroutineScope,
    private val controller: FeedController,
    private val post: PostDto,
) : () -> Unit {
    override fun invoke() {
        // Launching returns at once, so the click handler never waits for the delete to finish.
        scope.launch {
            DeleteAction(
                controller = controller,
                post = post,
            )()
        }
    }
}
