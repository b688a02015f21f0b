package com.ixronex.oriko.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Mute window for a conversation. [mutedUntil] is an ISO-8601 string, or
 * explicit JSON null. Use [MuteConversationRequestDto.until] to
 * build either case from a nullable string.
 */
@Serializable
data class MuteConversationRequestDto(val mutedUntil: JsonElement) {
    companion object {
        /**
         * A null argument becomes JsonNull, so the body sends mutedUntil as explicit JSON null
         * rather than a string.
         */
        fun until(iso8601: String?): MuteConversationRequestDto =
            MuteConversationRequestDto(if (iso8601 != null) JsonPrimitive(iso8601) else JsonNull)
    }
}
