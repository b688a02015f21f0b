/*
 * Serializable user record: username and avatarUrl default to null when absent, while userId and
 * displayName are required.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationActorDto(
    val userId: String,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null
)
