package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixronex.oriko.network.dto.PostDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Обработчики действий карточки поста в ленте.
 */
internal class postAction1(private val scope: CoroutineScope, private val controller: FeedController, private val p: PostDto) : kotlin.Function0<Unit> {
    override fun invoke() {
        // Because the action is remembered per post object, an updated post from the list
        // produces an action with the fresh likedByViewer value.
        scope.launch { controller.toggleLike(p) }
    }
}

internal class postAction2(private val onOpenPost: (PostDto) -> Unit, private val p: PostDto) : kotlin.Function0<Unit> {
    override fun invoke() {
        onOpenPost(p)
    }
}

internal class postAction3(private val p: PostDto, private val sharingPost: MutableState<PostDto?>) : kotlin.Function0<Unit> {
    override fun invoke() {
        sharingPost.value = p
    }
}

internal class postAction4(private val onOpenProfile: (String) -> Unit, private val p: PostDto) : kotlin.Function0<Unit> {
    override fun invoke() {
        onOpenProfile(p.profile.username)
    }
}

internal class postAction5(private val p: PostDto, private val editingPost: MutableState<PostDto?>) : kotlin.Function0<Unit> {
    override fun invoke() {
        editingPost.value = p
    }
}

internal class postAction6(private val scope: CoroutineScope, private val controller: FeedController, private val p: PostDto) : kotlin.Function0<Unit> {
    override fun invoke() {
        scope.launch { controller.delete(p) }
    }
}

internal class postAction7(private val p: PostDto, private val reportingPost: MutableState<PostDto?>) : kotlin.Function0<Unit> {
    override fun invoke() {
        reportingPost.value = p
    }
}

internal class postAction8(private val p: PostDto, private val mediaViewerState: MutableState<kotlin.Pair<List<String>, Int>?>) : kotlin.Function1<Int, Unit> {
    override fun invoke(idx: Int) {
        // Opens the viewer with all of the post's media and the tapped position. For example,
        // tapping the third image stores (urls, 2).
        mediaViewerState.value = p.media.sortedBy { it.order }.map { absoluteMediaUrl(it.url) } to idx
    }
}

internal class postAction9(private val onOpenPost: (PostDto) -> Unit, private val p: PostDto) : kotlin.Function0<Unit> {
    override fun invoke() {
        onOpenPost(p)
    }
}

@Composable
internal fun BoxScope.FeedListPullToRefreshContent(
    listState: LazyListState,
    posts: State<List<PostDto>>,
    scope: CoroutineScope,
    controller: FeedController,
    onOpenPost: (PostDto) -> Unit,
    onOpenProfile: (String) -> Unit,
    isLoadingMore: State<Boolean>,
    sharingPost: MutableState<PostDto?>,
    editingPost: MutableState<PostDto?>,
    reportingPost: MutableState<PostDto?>,
    mediaViewerState: MutableState<kotlin.Pair<List<String>, Int>?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        content = remember(posts, scope, controller, onOpenPost, onOpenProfile, isLoadingMore) {
            {
                val feedList = posts.value
                // Keying by id keeps each card's remembered actions and its LaunchedEffect
                // attached to the same post across inserts and reorders. Duplicate ids in the list
                // make LazyColumn throw.
                items(feedList, key = { it.id }) { post ->
                    PostCard(
                        post = post,
                        onLike = remember(scope, controller, post) { postAction1(scope, controller, post) },
                        onComment = remember(onOpenPost, post) { postAction2(onOpenPost, post) },
                        onShare = remember(post) { postAction3(post, sharingPost) },
                        onProfileClick = remember(onOpenProfile, post) { postAction4(onOpenProfile, post) },
                        onEdit = if (post.canEdit) remember(post) { postAction5(post, editingPost) } else null,
                        onDelete = if (post.canDelete) remember(scope, controller, post) { postAction6(scope, controller, post) } else null,
                        onReport = remember(post) { postAction7(post, reportingPost) },
                        onMediaClick = remember(post) { postAction8(post, mediaViewerState) },
                        modifier = Modifier.clickable(onClick = remember(onOpenPost, post) { postAction9(onOpenPost, post) }),
                    )
                    // This runs when a post id enters composition. It runs again only if the item
                    // is disposed and recomposed, for example after scrolling away and back. A
                    // changed post with the same id does not restart it.
                    LaunchedEffect(post.id) {
                        controller.loadMoreIfNeeded(post.id)
                    }
                }
                // The spinner is added as the last item, after all posts.
                if (isLoadingMore.value) {
                    // Индикатор подгрузки следующей страницы
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }
            }
        },
    )
}
