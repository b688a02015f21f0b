/*
 * Renders the feed as a lazy column of post cards, with a progress row at the end while the next
 * page loads. Each card's callbacks are remembered per post. They either send actions to the
 * controller through the coroutine scope or store the post in the shared mutable states used for
 * sharing, editing, reporting and the media viewer. Each card also runs a load-more check when it
 * enters composition.
 */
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
    mediaViewerState: MutableState<Pair<List<String>, Int>?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        content = remember(posts, scope, controller, onOpenPost, onOpenProfile, isLoadingMore) {
            {
                val feedList = posts.value
                // Keying by post id keeps scroll position and each item's remembered callbacks
                // with their post when the list shifts; duplicate ids in the list make the lazy
                // list throw.
                items(feedList, key = { it.id }) { post ->
                    PostCard(
                        post = post,
                        onLike = remember(scope, controller, post) { ToggleLikeClick(scope, controller, post) },
                        onComment = remember(onOpenPost, post) { OpenPostMenuClick(onOpenPost, post) },
                        onShare = remember(post) { ShareClick(post, sharingPost) },
                        onProfileClick = remember(onOpenProfile, post) { OpenProfileClick(onOpenProfile, post) },
                        onEdit = if (post.canEdit) remember(post) { EditClick(post, editingPost) } else null,
                        onDelete = if (post.canDelete) remember(scope, controller, post) { DeleteClick(scope, controller, post) } else null,
                        onReport = remember(post) { ReportClick(post, reportingPost) },
                        onMediaClick = remember(post) { MediaClick(post, mediaViewerState) },
                        modifier = Modifier.clickable(onClick = remember(onOpenPost, post) { OpenPostClick(onOpenPost, post) }),
                    )
                    // Runs each time this item enters composition, including when it scrolls back
                    // into view, and again if the post id changes.
                    LaunchedEffect(post.id) {
                        LoadMoreIfNeededAction(controller, post)()
                    }
                }
                // This unkeyed item is added after all posts only while isLoadingMore is true.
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
