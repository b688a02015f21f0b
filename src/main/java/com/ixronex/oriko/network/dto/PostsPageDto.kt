/*
 * Serializable page of PostDto items; nextCursor may be omitted from the input and then decodes as
 * null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostsPageDto(
    val posts: List<PostDto>,
    val nextCursor: String? = null
)
