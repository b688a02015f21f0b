/*
 * Serializable user id, status and last-seen time, each kept as text.
 */
package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

@Serializable
data class PresenceUpdatePayload(
    val userId: String,
    val status: String,
    val lastSeenAt: String,
)
