/*
 * Marks the bound post as the one being edited by storing it in shared Compose state, which
 * observers of that state can react to.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.PostDto

internal class EditClick(
    private val post: PostDto,
    private val editingPost: MutableState<PostDto?>,
) : () -> Unit {
    override fun invoke() {
        editingPost.value = post
    }
}
