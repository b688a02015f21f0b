/*
 * Serializable profile summary; an avatarUrl missing from the input decodes as null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostProfileSummaryDto(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null
)
