/*
 * Serializable page of blocked users; nextCursor is null when the JSON omits it.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUsersPageDto(
    val blocks: List<BlockedUserDto>,
    val nextCursor: String? = null,
)
