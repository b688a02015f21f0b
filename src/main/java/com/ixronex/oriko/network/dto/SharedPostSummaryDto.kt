package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/** The post a shared-post message points at, as much as a chat bubble shows. */
@Serializable
data class SharedPostSummaryDto(
    val id: String,
    val profile: PostProfileSummaryDto,
    val body: String? = null,
    val media: List<PostMediaDto> = emptyList(),
)
