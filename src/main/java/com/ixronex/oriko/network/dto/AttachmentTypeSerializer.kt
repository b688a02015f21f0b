/*
 * Maps AttachmentType to and from its wireValue string, falling back to FILE for any unrecognized
 * input.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AttachmentTypeSerializer : KSerializer<AttachmentType> {
    /**
     * Declared as a primitive string so the enum is encoded as a bare string rather than an
     * object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("AttachmentType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: AttachmentType) {
        encoder.encodeString(value.wireValue)
    }

    override fun deserialize(decoder: Decoder): AttachmentType {
        val raw = decoder.decodeString()
        // The match is exact and case-sensitive, so "image" or "AUDIO" both decode to FILE.
        return AttachmentType.entries.firstOrNull { it.wireValue == raw } ?: AttachmentType.FILE
    }
}
