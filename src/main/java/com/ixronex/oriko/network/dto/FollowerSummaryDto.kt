/*
 * Serializable record of one follower; username and avatarUrl decode as null when missing.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FollowerSummaryDto(
    val userId: String,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null
)
