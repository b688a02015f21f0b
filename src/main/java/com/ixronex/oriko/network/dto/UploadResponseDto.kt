/*
 * Serializable upload result in which url, mimeType and size are required, while fileName may be
 * absent and then defaults to null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponseDto(
    val url: String,
    val fileName: String? = null,
    val mimeType: String,
    val size: Int,
)
