/*
 * Wraps one MessageRequestDto under a "request" key for serialization.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageRequestEnvelopeDto(
    val request: MessageRequestDto
)
