/*
 * Serializable request body holding one recipient user ID and intro text.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateMessageRequestDto(
    val recipientUserId: String,
    val introText: String
)
