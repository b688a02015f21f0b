/*
 * Marks the bound post for sharing by storing it in shared Compose state, which observers of that
 * state can react to.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.PostDto

internal class ShareClick(
    private val post: PostDto,
    private val sharingPost: MutableState<PostDto?>,
) : () -> Unit {
    override fun invoke() {
        sharingPost.value = post
    }
}
