package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Follow relationship result.
 */
@Serializable
data class FollowStatusDto(
    val following: Boolean,
    val requested: Boolean = false,
)
