package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/** A page of pending requests. */
@Serializable
data class FollowRequestsPageDto(
    val requests: List<FollowRequestDto>,
    val nextCursor: String? = null,
)
