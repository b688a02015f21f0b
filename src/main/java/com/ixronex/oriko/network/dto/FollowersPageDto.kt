/*
 * Serializable page of follower records; a missing nextCursor decodes as null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FollowersPageDto(val followers: List<FollowerSummaryDto>, val nextCursor: String? = null)
