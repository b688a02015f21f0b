/*
 * Holds the state of one post's detail view and keeps it in step with the server through FeedApi,
 * exposing read-only StateFlows over private MutableStateFlows. load fetches a fresh post and the
 * first page of 30 comments, and stores the page cursor that loadMore then follows. sendComment,
 * editComment and deleteComment change the comment list only after the server call succeeds. The
 * two like toggles change local state first and put the earlier value back if the call fails.
 * Failures for a missing public profile go to needsPublicProfile in some writes; other failures go
 * to errorMessage.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ApiException
import com.ixronex.oriko.network.FeedApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.CreateCommentRequestDto
import com.ixronex.oriko.network.dto.PostCommentDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.UpdateCommentRequestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PostDetailController(
    private val feedApi: FeedApi,
    initialPost: PostDto,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _post = MutableStateFlow(initialPost)
    val post: StateFlow<PostDto> = _post.asStateFlow()

    private val _comments = MutableStateFlow<List<PostCommentDto>>(emptyList())
    val comments: StateFlow<List<PostCommentDto>> = _comments.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _needsPublicProfile = MutableStateFlow(false)
    /** Set when a write failed because the viewer has no public profile. */
    val needsPublicProfile: StateFlow<Boolean> = _needsPublicProfile.asStateFlow()

    /** Clears the needs-public-profile flag. */
    fun dismissNeedsPublicProfile() {
        _needsPublicProfile.value = false
    }

    /**
     * Cursor for the next comments page; it is null before the first load and whenever the last
     * stored page returned none, and then loadMore returns without a request.
     */
    private var nextCursor: String? = null

    suspend fun load() {
        // The spinner shows only on a first load, when no comments are on screen yet; a refresh
        // over existing comments keeps them visible without it.
        _isLoading.value = _comments.value.isEmpty()
        _errorMessage.value = null
        try {
            val freshPost = apiCall { feedApi.post(_post.value.id) }.post
            // Uses freshPost.id and a page size of 30, matching loadMore; this first page later
            // replaces the whole list, dropping any pages loaded before.
            val page = apiCall { feedApi.comments(freshPost.id, 30) }
            // Both requests finish before either flow is written, so if either throws, the post
            // and comments keep their old values and only errorMessage changes.
            _post.value = freshPost
            _comments.value = page.comments
            nextCursor = page.nextCursor
        } catch (e: Exception) {
            _errorMessage.value = e.message
        } finally {
            _isLoading.value = false
        }
    }

    suspend fun loadMore() {
        val cursor = nextCursor ?: return
        try {
            val page = apiCall { feedApi.comments(_post.value.id, 30, cursor) }
            // A second call with the same cursor drops its page; the first one has taken it.
            if (nextCursor != cursor) return
            // Merging by id keeps each comment once when pages overlap: current [a, b] plus page
            // [b, c] gives [a] + [b, c] = [a, b, c].
            _comments.update { current -> current.plusLatest(page.comments) }
            nextCursor = page.nextCursor
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }

    suspend fun sendComment(body: String, replyToId: String?): Boolean {
        val trimmed = body.trim()
        // Blank or whitespace-only input returns false without a request and without touching
        // isSending.
        if (trimmed.isEmpty()) return false
        _isSending.value = true
        return try {
            val created = apiCall {
                feedApi.addComment(_post.value.id, CreateCommentRequestDto(trimmed, replyToId))
            }.comment
            // The server's returned copy is appended at the end, after any loaded pages; a later
            // page that holds it again moves it into place.
            _comments.update { current -> current.plusLatest(listOf(created)) }
            true
        } catch (e: Exception) {
            // A missing public profile is reported through needsPublicProfile instead of an error.
            if (ApiException.isMissingPublicProfile(e)) _needsPublicProfile.value = true
            else _errorMessage.value = e.message
            false
        } finally {
            _isSending.value = false
        }
    }

    suspend fun editComment(comment: PostCommentDto, newBody: String): Boolean {
        val body = newBody.trim()
        if (body.isEmpty()) return false
        return try {
            val edited = apiCall {
                feedApi.editComment(_post.value.id, comment.id, UpdateCommentRequestDto(body))
            }.comment
            // Replaces the matching entry in place, keeping its position. Every failure here,
            // including a missing public profile, goes to errorMessage.
            _comments.update { list -> list.map { if (it.id == comment.id) edited else it } }
            true
        } catch (e: Exception) {
            _errorMessage.value = e.message
            false
        }
    }

    suspend fun deleteComment(comment: PostCommentDto) {
        try {
            apiCall { feedApi.deleteComment(_post.value.id, comment.id) }
            // The comment is removed locally only after the server confirms the delete.
            _comments.update { list -> list.filterNot { it.id == comment.id } }
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }

    suspend fun toggleCommentLike(comment: PostCommentDto) {
        // The index is taken once and reused for both the optimistic write and the revert. A
        // comment that is not in the list is ignored.
        val index = _comments.value.indexOfFirst { it.id == comment.id }
        if (index == -1) return
        // The new state comes from the comment passed in, and that same object is written back if
        // the request fails.
        val liked = !comment.likedByViewer
        _comments.update { list ->
            list.toMutableList().also {
                // withLike also moves likeCount by one: 3 liked becomes 4, 3 unliked becomes 2,
                // and 0 unliked stays 0.
                it[index] = comment.withLike(liked)
            }
        }
        try {
            apiCall {
                if (liked) feedApi.likeComment(_post.value.id, comment.id)
                else feedApi.unlikeComment(_post.value.id, comment.id)
            }
        } catch (e: Exception) {
            // Revert the optimistic flip.
            _comments.update { list -> list.toMutableList().also { it[index] = comment } }
            if (ApiException.isMissingPublicProfile(e)) _needsPublicProfile.value = true
            else _errorMessage.value = e.message
        }
    }

    suspend fun toggleLike() {
        val wasLiked = _post.value.likedByViewer
        val previous = _post.value
        _post.value = previous.withLike(!wasLiked)
        try {
            apiCall {
                // wasLiked true sends unlike and false sends like, matching the state already
                // shown locally.
                if (wasLiked) feedApi.unlike(previous.id) else feedApi.like(previous.id)
            }
        } catch (e: Exception) {
            // Restores the whole snapshot taken before the flip, including its like count.
            _post.value = previous
            if (ApiException.isMissingPublicProfile(e)) _needsPublicProfile.value = true
            else _errorMessage.value = e.message
        }
    }

    /**
     * Deletes the post. Returns true on success.
     */
    suspend fun deletePost(): Boolean = try {
        // Only the request is made here; the stored post and comments stay as they are, and the
        // caller acts on the returned flag.
        apiCall { feedApi.deletePost(_post.value.id) }
        true
    } catch (e: Exception) {
        _errorMessage.value = e.message
        false
    }

    /** Replaces the current post. */
    fun apply(updated: PostDto) {
        // No request is made, and the comment list is left unchanged.
        _post.value = updated
    }
}

/** Appends [added] after this list, dropping the earlier copies of the same comments, so each id shows once. */
private fun List<PostCommentDto>.plusLatest(added: List<PostCommentDto>): List<PostCommentDto> =
    filterNot { comment -> added.any { it.id == comment.id } } + added

/**
 * Returns the same comment with the viewer's like applied, adjusting
 * `likeCount` by one and never letting it drop below zero.
 */
internal fun PostCommentDto.withLike(liked: Boolean): PostCommentDto =
    copy(
        likedByViewer = liked,
        likeCount = (likeCount + if (liked) 1 else -1).coerceAtLeast(0),
    )
