/*
 * Identifies a deleted message and its conversation for kotlinx.serialization encoding.
 */
package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class MessageDeletedPayload(val messageId: String, val conversationId: String)
