/*
 * Opens the author's profile by passing the bound post's profile username, not the post itself, to
 * the callback.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

internal class OpenProfileClick(
    private val onOpenProfile: (String) -> Unit,
    private val post: PostDto,
) : () -> Unit {
    override fun invoke() = onOpenProfile(post.profile.username)
}
