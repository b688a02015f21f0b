/*
 * Binds a post to the open-post callback, so a click with no arguments opens that post.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

internal class OpenPostClick(
    private val onOpenPost: (PostDto) -> Unit,
    private val post: PostDto,
) : () -> Unit {
    override fun invoke() = onOpenPost(post)
}
