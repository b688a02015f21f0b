/*
 * Serializable request body for group details; every field defaults to null, so callers may set
 * only some.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGroupInfoRequestDto(
    val name: String? = null,
    val description: String? = null,
    val avatarUrl: String? = null
)
