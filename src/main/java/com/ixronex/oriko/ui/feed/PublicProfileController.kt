/*
 * Holds one user's public profile and a cursor-paged list of their posts as state flows for a UI
 * to observe, and changes them through suspend calls to the profiles and feed APIs. Call load
 * first: loadFollowStatus, loadMoreIfNeeded, toggleFollow and updateProfile return early while the
 * profile flow is null. Follow toggles change a private offset rather than the loaded profile, so
 * followerCount tracks them without a reload. Most failures go to errorMessage, but follow and
 * like failures flagged as a missing public profile raise needsPublicProfile instead.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ApiException
import com.ixronex.oriko.network.FeedApi
import com.ixronex.oriko.network.ProfilesApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.network.dto.UpdatePublicProfileRequestDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads a public profile and its posts. Owns follows, likes and the owner's edit/delete actions.
 */
class PublicProfileController(
    private val profilesApi: ProfilesApi,
    private val feedApi: FeedApi,
    private val username: String,
) {
    private val _profile = MutableStateFlow<PublicProfileDto?>(null)
    private val _posts = MutableStateFlow<List<PostDto>>(emptyList())

    private val _isLoading = MutableStateFlow(false)
    private val _isFollowing = MutableStateFlow(false)
    private val _isFollowRequested = MutableStateFlow(false)
    private val _isFollowBusy = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _needsPublicProfile = MutableStateFlow(false)

    val profile: StateFlow<PublicProfileDto?> = _profile.asStateFlow()
    val posts: StateFlow<List<PostDto>> = _posts.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val isFollowing: StateFlow<Boolean> = _isFollowing.asStateFlow()
    val isFollowRequested: StateFlow<Boolean> = _isFollowRequested.asStateFlow()
    val isFollowBusy: StateFlow<Boolean> = _isFollowBusy.asStateFlow()
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    val needsPublicProfile: StateFlow<Boolean> = _needsPublicProfile.asStateFlow()

    /**
     * Set together with hasMore from each page; a null cursor means there is no further page to
     * request.
     */
    private var nextCursor: String? = null
    private var hasMore = true
    /**
     * Net follows minus unfollows made in this session; reset to zero whenever a fresh profile
     * from the server replaces the old one.
     */
    private var followerCountAdjustment = 0

    /**
     * Example: a server count of 10 after one unfollow gives 10 + (-1) = 9. With a server count of
     * 0 and an offset of -1, the result is clamped to 0.
     */
    val followerCount: Int get() = maxOf(0, (_profile.value?.followerCount ?: 0) + followerCountAdjustment)

    fun dismissNeedsPublicProfile() {
        _needsPublicProfile.value = false
    }

    suspend fun load() {
        // Shows the loading flag only on the first load; a reload keeps showing the old profile
        // without it.
        _isLoading.value = _profile.value == null
        _errorMessage.value = null
        try {
            val loaded = apiCall { profilesApi.profile(username) }.profile
            _profile.value = loaded
            // The server's count already holds this session's follow changes.
            followerCountAdjustment = 0
            // When posts are hidden, the list and paging are cleared so that loadMoreIfNeeded
            // stops at its cursor check.
            if (loaded.canViewPosts) {
                val page = apiCall { profilesApi.posts(loaded.id, 20) }
                _posts.value = page.posts
                nextCursor = page.nextCursor
                hasMore = page.nextCursor != null
            } else {
                _posts.value = emptyList()
                nextCursor = null
                hasMore = false
            }
        } catch (e: Exception) {
            // If the profile call succeeded but the posts call failed, the new profile stays
            // alongside the previous posts and paging.
            _errorMessage.value = e.message
        } finally {
            _isLoading.value = false
        }
    }

    suspend fun loadFollowStatus() {
        val profile = _profile.value ?: return
        // An own profile has no follow state to fetch, so both flags keep their current values.
        if (profile.isOwn) return
        try {
            val status = apiCall { profilesApi.followStatus(profile.id) }
            _isFollowing.value = status.following
            _isFollowRequested.value = status.requested
        } catch (_: Exception) {
            // Failures are ignored; the follow state stays as it was.
        }
    }

    suspend fun loadMoreIfNeeded(currentItemId: String?) {
        val profile = _profile.value ?: return
        val cursor = nextCursor ?: return
        if (!hasMore) return
        // Fetches only for the last post in the list. With posts a, b, c, an id of "c" fetches and
        // "b" returns. A null id matches an empty list.
        if (currentItemId != _posts.value.lastOrNull()?.id) return
        try {
            val page = apiCall { profilesApi.posts(profile.id, 20, cursor) }
            // New pages are appended as they come, with no check for ids already in the list.
            _posts.update { it + page.posts }
            nextCursor = page.nextCursor
            hasMore = page.nextCursor != null
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }

    suspend fun toggleFollow() {
        val profile = _profile.value ?: return
        if (profile.isOwn) return
        _isFollowBusy.value = true
        try {
            when {
                // Following is checked before a pending request. Cancelling a request uses the
                // same unfollow call and leaves the count alone, because a request was never
                // counted.
                _isFollowing.value -> {
                    apiCall { profilesApi.unfollow(profile.id) }
                    _isFollowing.value = false
                    followerCountAdjustment -= 1
                }
                _isFollowRequested.value -> {
                    apiCall { profilesApi.unfollow(profile.id) }
                    _isFollowRequested.value = false
                }
                else -> {
                    apiCall { profilesApi.follow(profile.id) }
                    // Following a private profile only creates a request, so the follower offset
                    // is not raised.
                    if (profile.isPrivate) {
                        _isFollowRequested.value = true
                    } else {
                        _isFollowing.value = true
                        followerCountAdjustment += 1
                    }
                }
            }
        } catch (e: Exception) {
            // The flags change only after a successful call, so a failure leaves them as they
            // were.
            if (ApiException.isMissingPublicProfile(e)) {
                _needsPublicProfile.value = true
            } else {
                _errorMessage.value = e.message
            }
        } finally {
            _isFollowBusy.value = false
        }
    }

    suspend fun toggleLike(post: PostDto) {
        // The index is found before the optimistic change, and a failed call puts the original
        // post back in place of the entry with its id, wherever the list has moved it.
        val index = _posts.value.indexOfFirst { it.id == post.id }
        if (index == -1) return
        // The new like state comes from the post that was passed in, not from the current list
        // entry.
        val newLiked = !post.likedByViewer
        _posts.update { list ->
            list.toMutableList().apply { this[index] = post.withLike(newLiked) }
        }
        try {
            apiCall { if (newLiked) feedApi.like(post.id) else feedApi.unlike(post.id) }
        } catch (e: Exception) {
            _posts.update { list -> list.map { if (it.id == post.id) post else it } }
            if (ApiException.isMissingPublicProfile(e)) {
                _needsPublicProfile.value = true
            } else {
                _errorMessage.value = e.message
            }
        }
    }

    suspend fun delete(post: PostDto) {
        try {
            apiCall { feedApi.deletePost(post.id) }
            // The post is removed locally only after the server confirms the delete.
            _posts.update { list -> list.filterNot { it.id == post.id } }
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }

    suspend fun updateProfile(displayName: String, bio: String, isPrivate: Boolean): Boolean {
        val profile = _profile.value ?: return false
        return try {
            val updated = apiCall {
                profilesApi.update(
                    profile.id,
                    UpdatePublicProfileRequestDto(
                        displayName = displayName.trim(),
                        bio = bio.trim(),
                        isPrivate = isPrivate,
                    ),
                )
            }.profile
            _profile.value = updated
            // The returned profile carries the server's own follower count, so the session offset
            // must not be added again.
            followerCountAdjustment = 0
            true
        } catch (e: Exception) {
            _errorMessage.value = e.message
            // Returns false so the caller knows the edit failed; errorMessage holds the reason.
            false
        }
    }
}
