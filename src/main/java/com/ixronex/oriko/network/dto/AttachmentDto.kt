/*
 * Serializable attachment record whose id, url, type and size are required, while width, height,
 * duration, fileName and mimeType become null when absent.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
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
)
