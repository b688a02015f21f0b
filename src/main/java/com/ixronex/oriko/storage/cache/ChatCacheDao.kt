/*
 * Room DAO for the conversation and message cache tables. Writes use upserts keyed on each table's
 * primary key. Deletes can target single rows, a list of ids, or a whole table. Removing
 * conversations does not touch the messages table, so each table is cleared separately.
 */
package com.ixronex.oriko.storage.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/**
 * Доступ к кэшу диалогов/сообщений.
 */
@Dao
interface ChatCacheDao {

    /**
     * Inserts the row, or replaces the existing row with the same id.
     */
    @Upsert
    suspend fun upsertConversation(entity: CachedConversationEntity)

    @Query("SELECT id, lastActivityAt, payload FROM conversations")
    suspend fun cachedConversations(): List<CachedConversationEntity>

    @Upsert
    suspend fun upsertMessage(entity: CachedMessageEntity)

    @Upsert
    suspend fun upsertMessages(entities: List<CachedMessageEntity>)

    /**
     * Возвращает последние [limit] сообщений диалога, новые первыми.
     */
    @Query(
        "SELECT id, conversationId, createdAt, payload FROM messages " +
            "WHERE conversationId = :conversationId ORDER BY createdAt DESC LIMIT :limit",
    )
    /**
     * createdAt is TEXT, so the newest-first order follows string comparison.
     */
    suspend fun cachedMessages(conversationId: String, limit: Int): List<CachedMessageEntity>

    @Query("SELECT id, lastActivityAt, payload FROM conversations WHERE id = :id")
    suspend fun conversation(id: String): CachedConversationEntity?

    /** Удаляет перечисленные сообщения диалога. */
    @Query("DELETE FROM messages WHERE conversationId = :conversationId AND id IN (:ids)")
    suspend fun removeMessages(conversationId: String, ids: List<String>)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun removeConversation(id: String)

    /**
     * Matches by id alone, so this removes that id from every conversation.
     */
    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun removeMessage(id: String)

    /** Удаляет все диалоги, кроме переданных. */
    @Query("DELETE FROM conversations WHERE id NOT IN (:keepIds)")
    suspend fun pruneConversationsNotIn(keepIds: List<String>)

    /**
     * Leaves cached messages in place; clearMessages removes them.
     */
    @Query("DELETE FROM conversations")
    suspend fun clearConversations()

    @Query("DELETE FROM messages")
    suspend fun clearMessages()
}
