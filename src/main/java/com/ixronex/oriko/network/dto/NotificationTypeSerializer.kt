/*
 * Converts NotificationType to and from a single string via each entry's wireValue, so
 * unrecognized values fall back to UNKNOWN when decoded.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object NotificationTypeSerializer : KSerializer<NotificationType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("NotificationType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: NotificationType) {
        // UNKNOWN's null wireValue is written as the string UNKNOWN; reading that back matches no
        // entry and falls back to UNKNOWN again.
        encoder.encodeString(value.wireValue ?: "UNKNOWN")
    }

    // Unrecognised wire values map to UNKNOWN instead of failing.
    override fun deserialize(decoder: Decoder): NotificationType {
        val value = decoder.decodeString()
        // Scans every entry with exact, case-sensitive equality, so POST_LIKED matches but
        // post_liked becomes UNKNOWN.
        return NotificationType.entries.firstOrNull { it.wireValue == value }
            ?: NotificationType.UNKNOWN
    }
}
