/*
 * Wraps one optional conversation key envelope for serialization as a response body.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing envelope field decodes to null through its default value.
 */
@Serializable
data class ConversationKeyEnvelopeResponseDto(val envelope: ConversationKeyEnvelopeDto? = null)
