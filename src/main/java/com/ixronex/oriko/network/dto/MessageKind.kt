package com.ixronex.oriko.network.dto

/**
 * Тип сообщения. Передаётся строкой [wireValue].
 */
enum class MessageKind(val wireValue: String) {
    /**
     * Wire values must stay unique, because decoding picks the first matching entry.
     */
    TEXT("TEXT"),
    SYSTEM_ADDED("SYSTEM_ADDED"),
    SYSTEM_REMOVED("SYSTEM_REMOVED"),
    SYSTEM_LEFT("SYSTEM_LEFT"),
}
