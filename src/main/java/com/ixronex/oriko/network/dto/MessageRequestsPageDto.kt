/*
 * Holds one page of message requests; nextCursor becomes null whenever the JSON omits it.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageRequestsPageDto(
    val requests: List<MessageRequestDto>,
    val nextCursor: String? = null,
)
