package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

/** Re-encrypted body for encrypted-forward. */
@Serializable
data class MessageForwardBody(
    val messageId: String,
    val body: String,
    val nonce: String? = null,
    val encrypted: Boolean,
    val notificationBody: String? = null,
)
