/*
 * Room DAO for the outgoing-message queue keyed by clientMessageId. Rows are upserted, their
 * status string is updated in place, and they are removed one by one or all at once.
 */
package com.ixronex.oriko.storage.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PendingMessageDao {
    @Upsert
    suspend fun upsert(entity: PendingMessageEntity)

    /**
     * Does nothing if no row has this clientMessageId.
     */
    @Query("UPDATE pending_messages SET status = :status WHERE clientMessageId = :clientMessageId")
    suspend fun setStatus(clientMessageId: String, status: String)

    @Query(
        "SELECT clientMessageId, conversationId, status, localCreatedAt, payloadJson " +
            "FROM pending_messages WHERE conversationId = :conversationId",
    )
    /**
     * The query has no ORDER BY, so the order of the rows is not fixed.
     */
    suspend fun pendingMessages(conversationId: String): List<PendingMessageEntity>

    @Query("DELETE FROM pending_messages WHERE clientMessageId = :clientMessageId")
    suspend fun remove(clientMessageId: String)

    @Query("DELETE FROM pending_messages")
    suspend fun clear()
}
