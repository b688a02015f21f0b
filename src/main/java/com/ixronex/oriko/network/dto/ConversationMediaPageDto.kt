package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Deserialized with kotlinx.serialization, which leaves nextCursor null when the key is absent.
 */
@Serializable
data class ConversationMediaPageDto(
    val items: List<ConversationMediaItemDto>,
    val nextCursor: String? = null,
)
