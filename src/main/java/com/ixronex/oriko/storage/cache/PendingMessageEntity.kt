package com.ixronex.oriko.storage.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Исходящее сообщение, ещё не подтверждённое сервером.
 */
@Entity(tableName = "pending_messages")
data class PendingMessageEntity(
    @PrimaryKey val clientMessageId: String,
    val conversationId: String,
    val status: String,
    /** Момент локального создания. */
    val localCreatedAt: String,
    /** Сериализованный MessageSendPayload. */
    val payloadJson: String,
)
