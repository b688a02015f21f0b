/*
 * Maps MessageRequestInboxCategory to a plain string on the wire: serialize writes the constant's
 * wireValue, and deserialize reads a string back into a constant.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object MessageRequestInboxCategorySerializer : KSerializer<MessageRequestInboxCategory> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("MessageRequestInboxCategory", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: MessageRequestInboxCategory) {
        encoder.encodeString(value.wireValue)
    }

    override fun deserialize(decoder: Decoder): MessageRequestInboxCategory {
        // Matching is exact and case-sensitive: only "primary" yields PRIMARY, while "other",
        // "PRIMARY" or any unknown value all fall back to OTHER.
        return when (decoder.decodeString()) {
            "primary" -> MessageRequestInboxCategory.PRIMARY
            else -> MessageRequestInboxCategory.OTHER
        }
    }
}
