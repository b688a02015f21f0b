/*
 * Serializable description of one media item: id, URL, width, height, size and order, all
 * required.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostMediaDto(
    val id: String,
    val url: String,
    val width: Int,
    val height: Int,
    val size: Int,
    val order: Int
)
