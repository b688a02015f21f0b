/*
 * Serializable result holding a message request, a conversation id and a message.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AcceptMessageRequestResultDto(
    val request: MessageRequestDto,
    val conversationId: String,
    val message: MessageDto,
)
