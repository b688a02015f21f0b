/*
 * Renders one comment row in a lazy list and connects its actions to shared composer state and the
 * controller. PostCommentItem is invoked for each index and builds ReplyToComment and EditComment
 * as the row's callbacks. Delete and like run as coroutines in the given scope, and report only
 * stores the comment. Both callback classes write the same MutableState holders, so after either
 * runs, at most one of replying or editing is set.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.PostCommentDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostCommentItem(
    private val items: List<PostCommentDto>,
    private val scope: CoroutineScope,
    private val controller: PostDetailController,
    private val onOpenProfile: (String) -> Unit,
    private val displayComments: List<PostCommentDto>,
    private val replyingToState: MutableState<PostCommentDto?>,
    private val editingState: MutableState<PostCommentDto?>,
    private val draftState: MutableState<String>,
    private val reportingCommentState: MutableState<PostCommentDto?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, so the lazy list's item count has to match items.size or
        // this lookup throws.
        val item = items[index]
        CommentRow(
            comment = item,
            onReply = ReplyToComment(item, replyingToState, editingState),
            onEdit = EditComment(item, editingState, replyingToState, draftState),
            onDelete = { scope.launch { controller.deleteComment(item) } },
            onLike = { scope.launch { controller.toggleCommentLike(item) } },
            onReport = { reportingCommentState.value = item },
            onOpenProfile = onOpenProfile,
        )
        // Load the next page once the last displayed comment is composed.
        LaunchedEffect(item.id) {
            // The check uses displayComments rather than items. Because the effect is keyed on
            // item.id, recomposing the same row does not call loadMore again.
            if (item.id == displayComments.lastOrNull()?.id) controller.loadMore()
        }
    }
}

/** Replies to this comment, leaving any edit. */
class ReplyToComment(
    private val comment: PostCommentDto,
    private val replyingToState: MutableState<PostCommentDto?>,
    private val editingState: MutableState<PostCommentDto?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the edit before setting the reply keeps the two modes exclusive.
        editingState.value = null
        replyingToState.value = comment
    }
}

/** Puts this comment's text into the composer for editing, leaving any reply. */
class EditComment(
    private val comment: PostCommentDto,
    private val editingState: MutableState<PostCommentDto?>,
    private val replyingToState: MutableState<PostCommentDto?>,
    private val draftState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        replyingToState.value = null
        editingState.value = comment
        // This overwrites any unsent draft text with the comment's current body.
        draftState.value = comment.body
    }
}
