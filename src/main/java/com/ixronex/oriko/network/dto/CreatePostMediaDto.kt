/*
 * Serializable record describing one media item that is attached to a new post.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostMediaDto(
    val url: String,
    val width: Int,
    val height: Int,
    val size: Int,
    val order: Int
)
