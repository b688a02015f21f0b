/*
 * Serializable reply summary; body and nonce default to null, so decoding tolerates their absence.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReplyPreviewDto(
    val id: String,
    val senderId: String,
    val body: String? = null,
    val hasAttachments: Boolean,
    val nonce: String? = null,
    val encrypted: Boolean,
)
