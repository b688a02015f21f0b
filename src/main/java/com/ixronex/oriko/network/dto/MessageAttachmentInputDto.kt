/*
 * Serializable input record for one message attachment; url, type and size are required, and every
 * other field defaults to null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageAttachmentInputDto(
    val url: String,
    @Serializable(with = AttachmentTypeSerializer::class)
    val type: AttachmentType,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Double? = null,
    val size: Int,
    val fileName: String? = null,
    val mimeType: String? = null,
)
