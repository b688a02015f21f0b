/*
 * Cached message row whose composite key lets the same id exist in different conversations.
 */
package com.ixronex.oriko.storage.cache

import androidx.room.Entity

@Entity(tableName = "messages", primaryKeys = ["conversationId", "id"])
data class CachedMessageEntity(
    val id: String,
    val conversationId: String,
    val createdAt: String,
    /** Сериализованное сообщение. */
    val payload: String,
)
