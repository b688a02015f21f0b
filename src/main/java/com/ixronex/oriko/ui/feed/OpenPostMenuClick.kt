/*
 * Behaves like OpenPostClick: invoking it passes the bound post unchanged to the open-post
 * callback.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

internal class OpenPostMenuClick(
    private val onOpenPost: (PostDto) -> Unit,
    private val post: PostDto,
) : () -> Unit {
    override fun invoke() = onOpenPost(post)
}
