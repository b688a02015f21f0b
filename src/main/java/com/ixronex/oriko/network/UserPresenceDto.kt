/*
 * Carries a user's online flag and last-seen time as a serializable value.
 */
package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

@Serializable
data class UserPresenceDto(
    val online: Boolean,
    val lastSeenAt: String,
)
