/*
 * Serializable conversation update; absent name, description or avatarUrl keys decode as null.
 */
package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

@Serializable
data class ConversationInfoUpdatedPayload(
    val conversationId: String,
    val name: String? = null,
    val description: String? = null,
    val avatarUrl: String? = null
)
