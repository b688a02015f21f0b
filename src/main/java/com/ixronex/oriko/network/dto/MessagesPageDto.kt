/*
 * Holds one page of messages; nextCursor becomes null whenever the JSON omits it.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessagesPageDto(
    val messages: List<MessageDto>,
    val nextCursor: String? = null,
)
