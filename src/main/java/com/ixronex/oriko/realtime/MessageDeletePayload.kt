/*
 * Serializable payload naming a message ID and a forEveryone flag.
 */
package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

@Serializable
data class MessageDeletePayload(
    val messageId: String,
    val forEveryone: Boolean
)
