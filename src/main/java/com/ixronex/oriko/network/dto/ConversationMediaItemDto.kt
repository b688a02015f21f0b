package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * One entry of a conversation's media or files tab: an attachment with the message it came from.
 * loadMoreRequested marks an entry whose click pages the list instead of opening a file.
 */
@Serializable
data class ConversationMediaItemDto(
    val id: String,
    val url: String,
    @Serializable(with = AttachmentTypeSerializer::class)
    val type: AttachmentType,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Double? = null,
    val size: Int,
    val fileName: String? = null,
    val mimeType: String? = null,
    val messageId: String? = null,
    val createdAt: String? = null,
    val loadMoreRequested: Boolean = false,
)
