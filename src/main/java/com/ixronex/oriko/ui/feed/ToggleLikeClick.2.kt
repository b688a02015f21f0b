package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fixed to one post; each invoke launches its own coroutine, so rapid taps can overlap.
 */
internal class ToggleLikeClick(
    private val scope: CoroutineScope,
    private val controller: PublicProfileController,
    private val post: PostDto
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            toggleLikeAction(controller, post)
        }
    }
}
