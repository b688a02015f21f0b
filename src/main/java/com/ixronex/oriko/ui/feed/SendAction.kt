/*
 * Wraps send as a no-argument callback that passes along the scope, draft, edit and reply state,
 * and controller it was built with.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.PostCommentDto
import kotlinx.coroutines.CoroutineScope

internal class SendAction(
    private val scope: CoroutineScope,
    private val draftState: MutableState<String>,
    private val editingState: MutableState<PostCommentDto?>,
    private val controller: PostDetailController,
    private val replyingToState: MutableState<PostCommentDto?>,
) : () -> Unit {
    override fun invoke() { send(scope, draftState, editingState, controller, replyingToState) }
}
