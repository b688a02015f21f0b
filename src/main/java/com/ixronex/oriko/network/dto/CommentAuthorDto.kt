/*
 * Holds a serializable author record keyed by userId; a missing username or avatarUrl decodes as
 * null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentAuthorDto(
    val userId: String,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null,
)
