package com.ixronex.oriko.realtime

import kotlinx.serialization.Serializable

// ─── typed payloads ──────────────────────────────────────────────

// nonce и encrypted необязательны и опускаются при сериализации, если равны null.
@Serializable
data class MessageEditPayload(
    val messageId: String,
    val body: String,
    val nonce: String? = null,
    val encrypted: Boolean? = null,
)
