/*
 * Closed set of feed destinations; Profile carries a username and PostDetail carries the whole
 * post object.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostDto

sealed class FeedRoute {
    object List : FeedRoute()
    object Notifications : FeedRoute()
    object CreatePost : FeedRoute()
    object FindProfile : FeedRoute()
    data class Profile(val username: String) : FeedRoute()
    data class PostDetail(val post: PostDto) : FeedRoute()
}
