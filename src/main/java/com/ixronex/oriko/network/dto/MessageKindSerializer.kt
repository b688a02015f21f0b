/*
 * Converts MessageKind to and from a plain string through wireValue; for example, SYSTEM_ADDED is
 * written as "SYSTEM_ADDED" and read back unchanged.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MessageKindSerializer : KSerializer<MessageKind> {
    override val descriptor = PrimitiveSerialDescriptor("MessageKind", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: MessageKind) = encoder.encodeString(value.wireValue)
    override fun deserialize(decoder: Decoder): MessageKind {
        // The lookup compares wireValue, not the constant name, so renaming an enum entry leaves
        // the wire format intact.
        val raw = decoder.decodeString()
        // Неизвестное значение считается обычным текстовым сообщением
        return MessageKind.entries.firstOrNull { it.wireValue == raw } ?: MessageKind.TEXT
    }
}
