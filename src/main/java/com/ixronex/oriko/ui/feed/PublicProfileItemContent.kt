/*
 * Renders one post of a public profile list as a PostCard and connects its callbacks to a shared
 * controller, coroutine scope and two MutableState holders. Like and delete run as coroutines on
 * the given scope. Report and media taps only write state for the caller to observe. Each item
 * also asks the controller to check whether more posts should load.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ixronex.oriko.network.dto.PostDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PublicProfileItemContent(
    private val items: List<PostDto>,
    private val scope: CoroutineScope,
    private val controller: PublicProfileController,
    private val onOpenPost: (PostDto) -> Unit,
    private val reportingPost: MutableState<PostDto?>,
    private val mediaViewerState: MutableState<Pair<List<String>, Int>?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be inside items, or an IndexOutOfBoundsException is thrown.
        val post = items[index]
        val toggleLike: () -> Unit = { scope.launch { controller.toggleLike(post) } }
        val openPost: () -> Unit = { onOpenPost(post) }

        // Null is passed in place of a callback when canDelete is false.
        val deleteAction: (() -> Unit)? = if (post.canDelete) {
            { scope.launch { controller.delete(post) } }
        } else {
            null
        }
        val reportAction: () -> Unit = { reportingPost.value = post }
        // URLs are sorted by media order. The tapped index is stored unchanged beside them.
        val openMedia: (Int) -> Unit = { clickedIndex ->
            val urls = post.media
                .sortedBy { media -> media.order }
                .map { media -> absoluteMediaUrl(media.url) }
            mediaViewerState.value = urls to clickedIndex
        }

        PostCard(
            post,
            toggleLike,
            openPost,
            {},
            {},
            null,
            deleteAction,
            reportAction,
            openMedia,
            Modifier.clickable(onClick = { onOpenPost(post) })
        )

        val postId = post.id
        // Keyed on postId, so the effect reruns only when this slot shows a different post.
        LaunchedEffect(postId) {
            controller.loadMoreIfNeeded(postId)
        }
    }
}
