package com.ixronex.oriko.storage.cache

import com.ixronex.oriko.network.JsonConfig
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto
import kotlinx.serialization.serializer

/**
 * High-level read/write API over [ChatCacheDao] that hides JSON encoding/decoding of DTOs.
 *
 * Write methods swallow their own exceptions; reads skip rows whose payload can't be decoded.
 */
class ChatCacheStore(private val dao: ChatCacheDao) {

    suspend fun cachedConversations(): List<ConversationDto> =
        dao.cachedConversations().mapNotNull { decodeOrNull<ConversationDto>(it.payload) }

    /**
     * Replaces all cached conversations with [conversations]: prunes rows missing from the list,
     * then upserts each.
     */
    suspend fun replaceConversations(conversations: List<ConversationDto>) = runCatching {
        // Pruning uses the ids of the new list, so rows about to be upserted are never deleted.
        // Both steps share one runCatching: if an upsert throws partway, the prune stays applied
        // and the remaining conversations are not written.
        dao.pruneConversationsNotIn(conversations.map { it.id })
        conversations.forEach { upsertConversationRow(it) }
    }.let { }

    /**
     * `.let { }` discards the Result, so callers get Unit and never see the failure.
     */
    suspend fun upsert(conversation: ConversationDto) = runCatching {
        upsertConversationRow(conversation)
    }.let { }

    suspend fun removeConversation(id: String) = runCatching {
        dao.removeConversation(id)
    }.let { }

    /**
     * Updates the cached conversation's `lastMessage`/`unreadCount`. No-ops when the conversation
     * isn't cached or its payload can't be decoded.
     */
    suspend fun updateConversationPreview(
        conversationId: String,
        rawLastMessage: MessageDto,
        incrementingUnread: Boolean,
    ) = runCatching {
        val entity = dao.conversation(conversationId) ?: return@runCatching
        val cached = decodeOrNull<ConversationDto>(entity.payload) ?: return@runCatching
        // Each call with incrementingUnread true adds exactly one to unreadCount, so repeated
        // calls for one message count it more than once.
        val updated = cached.copy(
            lastMessage = rawLastMessage,
            unreadCount = if (incrementingUnread) cached.unreadCount + 1 else cached.unreadCount,
        )
        upsertConversationRow(updated)
    }.let { }

    /**
     * Updates the cached ConversationDto's display fields. Missing entry → no-op.
     */
    suspend fun updateConversationInfo(
        conversationId: String,
        name: String?,
        description: String?,
        avatarUrl: String?,
    ) = runCatching {
        val entity = dao.conversation(conversationId) ?: return@runCatching
        val cached = decodeOrNull<ConversationDto>(entity.payload) ?: return@runCatching
        // Null arguments are copied as-is and overwrite the cached values with null.
        upsertConversationRow(cached.copy(name = name, description = description, avatarUrl = avatarUrl))
    }.let { }

    private suspend fun upsertConversationRow(conversation: ConversationDto) {
        val payload = JsonConfig.json.encodeToString(ConversationDto.serializer(), conversation)
        // Sort key for the cached row: the last message's time, or the conversation's own
        // createdAt when it has no last message.
        val sortAt = conversation.lastMessage?.createdAt ?: conversation.createdAt
        dao.upsertConversation(
            CachedConversationEntity(id = conversation.id, lastActivityAt = sortAt, payload = payload),
        )
    }

    suspend fun cachedMessages(conversationId: String, limit: Int): List<MessageDto> =
        dao.cachedMessages(conversationId, limit).mapNotNull { decodeOrNull<MessageDto>(it.payload) }

    /**
     * Upserts a single [message] into the cache; failures are swallowed.
     */
    suspend fun upsert(message: MessageDto) = runCatching { upsertMessageRow(message) }.let { }

    /**
     * Upserts a batch of messages, skipping any that fail to encode.
     */
    suspend fun upsert(messages: List<MessageDto>) = runCatching {
        val rows = messages.mapNotNull { encodeMessageRow(it) }
        dao.upsertMessages(rows)
    }.let { }

    /**
     * Drops a single message.
     */
    suspend fun removeMessage(id: String) = runCatching { dao.removeMessage(id) }.let { }

    /**
     * Drops multiple message rows of a conversation with a single DAO call.
     */
    suspend fun removeMessages(conversationId: String, ids: Collection<String>) {
        // An empty id collection returns before any DAO call.
        if (ids.isEmpty()) return
        runCatching { dao.removeMessages(conversationId, ids.toList()) }
    }

    private suspend fun upsertMessageRow(message: MessageDto) {
        val entity = encodeMessageRow(message) ?: return
        dao.upsertMessage(entity)
    }

    private fun encodeMessageRow(message: MessageDto): CachedMessageEntity? {
        // A message that fails to encode becomes null, so batch upserts skip it instead of failing
        // the whole batch.
        val payload = runCatching {
            JsonConfig.json.encodeToString(MessageDto.serializer(), message)
        }.getOrNull() ?: return null
        return CachedMessageEntity(
            id = message.id,
            conversationId = message.conversationId,
            createdAt = message.createdAt,
            payload = payload,
        )
    }

    /**
     * reified lets serializer<T>() resolve at the call site; any decode failure yields null.
     */
    private inline fun <reified T> decodeOrNull(json: String): T? =
        runCatching {
            with(JsonConfig.json) { decodeFromString(serializersModule.serializer<T>(), json) }
        }.getOrNull()

    /**
     * Wipes the entire cache: every cached message, every cached conversation.
     */
    suspend fun clearAll() = runCatching {
        // If clearing messages throws, clearing conversations is skipped.
        dao.clearMessages()
        dao.clearConversations()
    }.let { }
}
