/*
 * Wraps a single PostDto under a "post" key for kotlinx.serialization.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostEnvelopeDto(
    val post: PostDto
)
