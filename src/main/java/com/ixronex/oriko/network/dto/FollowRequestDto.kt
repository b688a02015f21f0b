package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * One pending follow request.
 */
@Serializable
data class FollowRequestDto(
    val id: String,
    val requester: FollowerSummaryDto,
    val profileId: String,
    val createdAt: String,
)
