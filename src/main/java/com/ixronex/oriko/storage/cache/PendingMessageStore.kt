/*
 * Keeps a local queue of outgoing messages per conversation, storing each MessageSendPayload as
 * JSON through PendingMessageDao along with a status string and a creation time. Each DAO call is
 * wrapped in runCatching, so failed writes are silently ignored and a failed read becomes an empty
 * list. Reads decode each row back into a PendingMessageRow.
 */
package com.ixronex.oriko.storage.cache

import com.ixronex.oriko.network.JsonConfig
import com.ixronex.oriko.realtime.MessageSendPayload
import java.time.Instant

class PendingMessageStore(
    private val dao: PendingMessageDao,
) {
    /**
     * Decoding runs after the DAO call has returned, so a DAO failure empties the whole result,
     * while an undecodable row drops only itself.
     */
    suspend fun pendingMessages(conversationId: String): List<PendingMessageRow> =
        runCatching {
            dao.pendingMessages(conversationId)
        }.getOrDefault(emptyList()).mapNotNull(::toRow)

    suspend fun upsert(
        clientMessageId: String,
        conversationId: String,
        status: String,
        payload: MessageSendPayload,
    ) {
        runCatching {
            dao.upsert(
                PendingMessageEntity(
                    clientMessageId = clientMessageId,
                    conversationId = conversationId,
                    status = status,
                    localCreatedAt = Instant.now().toString(),
                    payloadJson = JsonConfig.json.encodeToString(MessageSendPayload.serializer(), payload),
                ),
            )
        }
    }

    suspend fun markSending(clientMessageId: String) {
        runCatching { dao.setStatus(clientMessageId, "SENDING") }
    }

    suspend fun markFailed(clientMessageId: String) {
        runCatching { dao.setStatus(clientMessageId, "FAILED") }
    }

    /**
     * A sent message is deleted from the queue rather than given a status of its own.
     */
    suspend fun markSent(clientMessageId: String) {
        remove(clientMessageId)
    }

    suspend fun remove(clientMessageId: String) {
        runCatching { dao.remove(clientMessageId) }
    }

    suspend fun clearAll() {
        runCatching { dao.clear() }
    }

    // Rows whose stored payload can no longer be decoded are skipped.
    private fun toRow(entity: PendingMessageEntity): PendingMessageRow? {
        val payload = runCatching {
            JsonConfig.json.decodeFromString(MessageSendPayload.serializer(), entity.payloadJson)
        }.getOrNull() ?: return null
        return PendingMessageRow(
            clientMessageId = entity.clientMessageId,
            conversationId = entity.conversationId,
            status = entity.status,
            localCreatedAt = entity.localCreatedAt,
            payload = payload,
        )
    }
}
