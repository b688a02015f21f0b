/*
 * One cached conversation row, keyed by id and replaced as a whole when ChatCacheDao upserts it.
 */
package com.ixronex.oriko.storage.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class CachedConversationEntity(
    @PrimaryKey val id: String,
    /** Время последней активности. */
    val lastActivityAt: String,
    /** Сериализованные данные диалога. */
    val payload: String,
)
