/*
 * Holds a serializable profile with id, username and display name; a missing avatarUrl decodes as
 * null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentAsProfileDto(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
)
