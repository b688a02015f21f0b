/*
 * Holds the state of a paged post feed and exposes it as read-only StateFlows, which the suspend
 * methods update through the feed API. load runs performLoad in the controller's own scope,
 * replacing the list with a first page of 20 and storing its cursor. loadMoreIfNeeded appends the
 * next page once the caller reports the last item. setScope clears the list and cursor before a
 * forced load, and toggleLike, delete and apply edit single entries by id. Load, like and delete
 * failures set errorMessage, except a missing public profile on a like, which raises
 * needsPublicProfile.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ApiException
import com.ixronex.oriko.network.FeedApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.PostDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedController(private val feedApi: FeedApi) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later loads can still be
     * launched in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loadJob: Job? = null
    /**
     * Null means no further page is known. loadMoreIfNeeded also compares it after a fetch to
     * detect that the list was reset.
     */
    private var nextCursor: String? = null

    private val _feedScope = MutableStateFlow(FeedScope.FOLLOWING)
    val feedScope: StateFlow<FeedScope> = _feedScope.asStateFlow()

    private val _posts = MutableStateFlow<List<PostDto>>(emptyList())
    val posts: StateFlow<List<PostDto>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _needsPublicProfile = MutableStateFlow(false)
    val needsPublicProfile: StateFlow<Boolean> = _needsPublicProfile.asStateFlow()

    private val _newPostsCount = MutableStateFlow(0)
    val newPostsCount: StateFlow<Int> = _newPostsCount.asStateFlow()

    /**
     * Reset to true by setScope and recomputed from each page's cursor.
     */
    private var hasMore = true

    fun dismissNeedsPublicProfile() {
        _needsPublicProfile.value = false
    }

    /**
     * Only runs in the FOLLOWING scope, and only when the first post has an id. A successful load
     * or a scope change resets the count to 0.
     */
    suspend fun checkNewPosts() {
        if (_feedScope.value != FeedScope.FOLLOWING) return
        val topPost = _posts.value.firstOrNull() ?: return
        val topId = topPost.id ?: return
        try {
            val result = apiCall { feedApi.newPostCount(topId) }
            _newPostsCount.value = result.count
        } catch (e: Exception) {
            // The new-post count is best-effort; failures are ignored.
        }
    }

    /**
     * Emptying the list first makes performLoad raise isLoading, since it only does so for an
     * empty list.
     */
    suspend fun setScope(newScope: FeedScope) {
        if (_feedScope.value == newScope) return
        _feedScope.value = newScope
        _posts.value = emptyList()
        nextCursor = null
        hasMore = true
        _newPostsCount.value = 0
        load(forceRefresh = true)
    }

    suspend fun load(forceRefresh: Boolean = false) {
        // A second caller waits for the running load and returns, so concurrent calls share one
        // request instead of starting another. A forced refresh then loads again, since the
        // running load may have asked for the scope before setScope changed it.
        loadJob?.let { job ->
            job.join()
            if (!forceRefresh) return
        }

        // The load runs in the controller's scope rather than the caller's, and loadJob lets later
        // callers join it.
        val job = scope.launch { performLoad(forceRefresh) }
        loadJob = job
        job.join()
        loadJob = null
    }

    private suspend fun performLoad(forceRefresh: Boolean = false) {
        // A refresh of a list already on screen leaves isLoading false. The finally block clears
        // it on both success and failure.
        _isLoading.value = _posts.value.isEmpty()
        _errorMessage.value = null
        try {
            // refresh is true on a forced load and null otherwise, never false.
            val page = apiCall { feedApi.feed(20, refresh = if (forceRefresh) true else null, scope = _feedScope.value.wireValue) }
            _posts.value = page.posts
            nextCursor = page.nextCursor
            // For example, a page whose cursor is null sets hasMore to false, which stops further
            // loadMoreIfNeeded fetches.
            hasMore = page.nextCursor != null
            _newPostsCount.value = 0
        } catch (t: Exception) {
            _errorMessage.value = t.message
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Fetches only when a cursor exists, more pages remain, no append is running and currentItemId
     * equals the last post's id. So only the last item shown triggers a request.
     */
    suspend fun loadMoreIfNeeded(currentItemId: String?) {
        val cursor = nextCursor ?: return
        if (!hasMore || _isLoadingMore.value) return
        if (currentItemId != _posts.value.lastOrNull()?.id) return

        _isLoadingMore.value = true
        try {
            val page = apiCall { feedApi.feed(20, before = cursor, scope = _feedScope.value.wireValue) }
            // setScope or a reload moved the cursor meanwhile, so this page belongs to another list.
            if (nextCursor != cursor) return
            _posts.update { it + page.posts }
            nextCursor = page.nextCursor
            hasMore = page.nextCursor != null
        } catch (t: Exception) {
            _errorMessage.value = t.message
        } finally {
            _isLoadingMore.value = false
        }
    }

    suspend fun toggleLike(post: PostDto) {
        // A post that is no longer in the list is left alone, with no request.
        val index = _posts.value.indexOfFirst { it.id == post.id }
        if (index == -1) return

        // The liked state comes from the post passed in, not from the list, and a failure restores
        // that same post in place of the entry with its id.
        val nextLiked = !post.likedByViewer

        // Optimistic update, rolled back if the request fails.
        _posts.update { list ->
            list.toMutableList().also { it[index] = post.withLike(nextLiked) }
        }

        try {
            apiCall { if (nextLiked) feedApi.like(post.id) else feedApi.unlike(post.id) }
        } catch (t: Exception) {
            // Restores the post as passed in, undoing the optimistic change.
            apply(post)
            if (ApiException.isMissingPublicProfile(t)) {
                _needsPublicProfile.value = true
            } else {
                _errorMessage.value = t.message
            }
        }
    }

    suspend fun delete(post: PostDto) {
        try {
            apiCall { feedApi.deletePost(post.id) }
            // The entry is removed only after the request succeeds, so on failure the list stays
            // as it was.
            _posts.update { list -> list.filterNot { it.id == post.id } }
        } catch (t: Exception) {
            _errorMessage.value = t.message
        }
    }

    /**
     * Replaces every entry with the same id and leaves the list unchanged when none match.
     */
    fun apply(updated: PostDto) {
        _posts.update { list ->
            list.map { if (it.id == updated.id) updated else it }
        }
    }
}
