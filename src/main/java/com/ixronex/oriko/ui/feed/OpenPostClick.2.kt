package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

internal class OpenPostClick(
    private val onOpenPost: Function1<PostDto, Unit>,
    private val post: PostDto
) : Function0<Unit> {
    /**
     * Always opens the post given at construction.
     */
    override fun invoke() = onOpenPost(post)
}
