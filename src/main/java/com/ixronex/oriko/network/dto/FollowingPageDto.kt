/*
 * Serializable page of profiles; nextCursor falls back to null when the input omits it.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FollowingPageDto(
    val profiles: List<PublicProfileDto>,
    val nextCursor: String? = null
)
