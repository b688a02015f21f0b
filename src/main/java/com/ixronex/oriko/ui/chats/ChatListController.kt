/*
 * Keeps the chat list's conversations in memory and exposes them, with loading and error flags, as
 * read-only StateFlows. start() must be called first. It launches three concurrent coroutines: one
 * seeds the list from ChatCacheStore, one loads it from the server, and one applies socket events
 * as they arrive. Every last message is decrypted with MessageCrypto before it enters the
 * in-memory list. Most changes are also written to ChatCacheStore, but participant, read and mute
 * changes alter only the in-memory list.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.crypto.MessageCrypto
import com.ixronex.oriko.network.ConversationsApi
import com.ixronex.oriko.network.MuteConversationRequestDto
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.DeleteConversationRequestDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.realtime.ConversationInfoUpdatedPayload
import com.ixronex.oriko.realtime.ConversationParticipantsUpdatedPayload
import com.ixronex.oriko.realtime.MessageDeletedPayload
import com.ixronex.oriko.realtime.SocketClient
import com.ixronex.oriko.realtime.SocketEvent
import com.ixronex.oriko.storage.cache.ChatCacheStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Controller for the chat list with live socket updates.
 */
class ChatListController(
    private val conversationsApi: ConversationsApi,
    private val socketClient: SocketClient,
    private val messageCrypto: MessageCrypto,
    private val currentUserId: String,
    private val chatCacheStore: ChatCacheStore,
) {
    /**
     * A SupervisorJob means a failure in one launched coroutine does not cancel the others, so the
     * socket collector keeps running if the cache seed or the load fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _conversations = MutableStateFlow<List<ConversationDto>>(emptyList())
    val conversations: StateFlow<List<ConversationDto>> = _conversations.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun start() {
        scope.launch {
            // This runs concurrently with load(), so the cache seed is skipped when the list
            // already has entries, for example when start() is called again.
            if (_conversations.value.isNotEmpty()) return@launch
            val cached = chatCacheStore.cachedConversations()
            if (cached.isNotEmpty()) {
                _conversations.value = cached.map { conversation ->
                    val last = conversation.lastMessage
                    // The cache holds last messages as they were received, so they are decrypted
                    // here before display.
                    if (last != null) conversation.copy(lastMessage = messageCrypto.decrypt(last, currentUserId))
                    else conversation
                }
            }
        }
        // The load runs in parallel with the cache seed, and its result replaces whatever the seed
        // set.
        scope.launch { load() }
        scope.launch {
            // collect handles one event at a time. Handlers that call load() hold back later
            // events until the network request finishes.
            socketClient.events.collect { event ->
                when (event) {
                    is SocketEvent.MessageNew -> handleNewMessage(event.message)
                    is SocketEvent.MessageEdited -> handleMessageEdited(event.message)
                    is SocketEvent.MessageDeleted -> handleMessageDeleted(event.payload)
                    is SocketEvent.ConversationDeleted -> {
                        // The cache entry is removed even if the conversation was never in the
                        // in-memory list.
                        _conversations.update { list -> list.filterNot { it.id == event.payload.conversationId } }
                        chatCacheStore.removeConversation(event.payload.conversationId)
                    }
                    is SocketEvent.ConversationCreated -> {
                        val incoming = event.conversation
                        // A duplicate create event for an id already listed is dropped, and only
                        // this event is skipped.
                        if (_conversations.value.any { it.id == incoming.id }) return@collect
                        val normalized = incoming.lastMessage?.let { last ->
                            incoming.copy(lastMessage = messageCrypto.decrypt(last, currentUserId))
                        } ?: incoming
                        // A new conversation goes to the top of the list.
                        _conversations.update { list -> listOf(normalized) + list }
                        chatCacheStore.upsert(normalized)
                    }
                    is SocketEvent.ParticipantsUpdated -> handleParticipantsUpdated(event.payload)
                    is SocketEvent.ConversationInfoUpdated -> handleInfoUpdated(event.payload)
                    is SocketEvent.ConversationRead -> {
                        // Our own read resets the unread badge. Other participants' reads are ignored.
                        if (event.payload.readerId == currentUserId) {
                            // Only the unread count of the matching conversation is reset. For
                            // example, an unreadCount of 5 becomes 0, and the cache is left
                            // unchanged.
                            _conversations.update { list ->
                                list.map { conversation ->
                                    if (conversation.id == event.payload.conversationId) {
                                        conversation.copy(unreadCount = 0)
                                    } else {
                                        conversation
                                    }
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    private suspend fun handleParticipantsUpdated(payload: ConversationParticipantsUpdatedPayload) {
        // This checks membership in the current snapshot. A known conversation gets its
        // participant list replaced in memory only.
        val known = _conversations.value.any { it.id == payload.conversationId }
        if (known) {
            _conversations.update { list ->
                list.map { conversation ->
                    if (conversation.id == payload.conversationId) {
                        conversation.copy(participants = payload.participants)
                    } else {
                        conversation
                    }
                }
            }
        } else {
            // unknown conversation: reload the list
            load()
        }
    }

    private suspend fun handleInfoUpdated(payload: ConversationInfoUpdatedPayload) {
        _conversations.update { list ->
            list.map { conversation ->
                if (conversation.id == payload.conversationId) {
                    // All three fields are replaced together from the payload. If no conversation
                    // matches, the list stays the same.
                    conversation.copy(name = payload.name, description = payload.description, avatarUrl = payload.avatarUrl)
                } else {
                    conversation
                }
            }
        }
        // The cache is updated even when the conversation is not in the in-memory list.
        chatCacheStore.updateConversationInfo(
            conversationId = payload.conversationId,
            name = payload.name,
            description = payload.description,
            avatarUrl = payload.avatarUrl,
        )
    }

    suspend fun load() {
        // Each call first clears any earlier error. The finally block resets isLoading on both
        // success and failure.
        _isLoading.value = true
        _errorMessage.value = null
        try {
            val response = apiCall { conversationsApi.list() }
            // The cache receives the server response before decryption, which is why readers of
            // the cache decrypt last messages themselves.
            chatCacheStore.replaceConversations(response.conversations)
            _conversations.value = response.conversations.map { conversation ->
                conversation.lastMessage?.let { last ->
                    conversation.copy(lastMessage = messageCrypto.decrypt(last, currentUserId))
                } ?: conversation
            }
        } catch (cause: Exception) {
            // On failure, the current list is kept and only the exception message is published.
            _errorMessage.value = cause.message
        } finally {
            _isLoading.value = false
        }
    }

    suspend fun delete(conversationId: String, forEveryone: Boolean): Boolean = try {
        // If the server call throws, the list and cache stay as they were, and the result is
        // false.
        apiCall { conversationsApi.delete(conversationId, DeleteConversationRequestDto(forEveryone)) }
        _conversations.update { list -> list.filterNot { it.id == conversationId } }
        chatCacheStore.removeConversation(conversationId)
        true
    } catch (cause: Exception) {
        _errorMessage.value = cause.message
        false
    }

    /** Mutes a conversation until [mutedUntil] for this user. */
    suspend fun setMuted(conversationId: String, mutedUntil: String?): Boolean = try {
        // The local mutedUntil is set only after the server call succeeds, and the value is stored
        // exactly as passed, including null.
        apiCall { conversationsApi.mute(conversationId, MuteConversationRequestDto.until(mutedUntil)) }
        _conversations.update { list ->
            list.map { conversation ->
                if (conversation.id == conversationId) {
                    conversation.copy(mutedUntil = mutedUntil)
                } else {
                    conversation
                }
            }
        }
        true
    } catch (cause: Exception) {
        _errorMessage.value = cause.message
        false
    }

    private suspend fun handleNewMessage(message: MessageDto) {
        val decrypted = messageCrypto.decrypt(message, currentUserId)
        // A message for the conversation the socket marks as active does not add to the unread
        // count.
        val isActive = socketClient.activeConversationId == decrypted.conversationId
        val incrementUnread = !isActive
        _conversations.update { list ->
            val index = list.indexOfFirst { it.id == decrypted.conversationId }
            // Messages for conversations not in the list leave it unchanged, but the cache preview
            // below is still updated.
            if (index == -1) return@update list
            val existing = list[index]
            // For example, an unreadCount of 3 becomes 4 when the conversation is not active and
            // stays 3 when it is.
            val unread = if (isActive) existing.unreadCount else existing.unreadCount + 1
            val updated = existing.copy(lastMessage = decrypted, unreadCount = unread)
            // The updated conversation moves to the front. For example, a message for C turns [A,
            // B, C] into [C', A, B].
            listOf(updated) + list.filterIndexed { i, _ -> i != index }
        }
        // The cache receives the message as received, not the decrypted copy.
        chatCacheStore.updateConversationPreview(message.conversationId, message, incrementUnread)
    }

    private suspend fun handleMessageEdited(message: MessageDto) {
        val list = _conversations.value
        // An edit only matters when the edited message is the conversation's current preview.
        // Otherwise nothing changes and no decryption is done.
        val existing = list.firstOrNull { it.id == message.conversationId } ?: return
        if (existing.lastMessage?.id != message.id) return
        val decrypted = messageCrypto.decrypt(message, currentUserId)
        // The match is repeated inside update because the list may have changed since the snapshot
        // above.
        _conversations.update { current ->
            current.map { conversation ->
                if (conversation.id == message.conversationId) {
                    conversation.copy(lastMessage = decrypted)
                } else {
                    conversation
                }
            }
        }
        // An edit never adds to the unread count in the cache.
        chatCacheStore.updateConversationPreview(message.conversationId, message, incrementingUnread = false)
    }

    private suspend fun handleMessageDeleted(payload: MessageDeletedPayload) {
        val existing = _conversations.value.firstOrNull { it.id == payload.conversationId } ?: return
        // Deleting a message that is not the preview changes nothing. Deleting the preview
        // triggers a full reload, because the previous message is not kept locally.
        if (existing.lastMessage?.id != payload.messageId) return
        // When the last message is deleted, refresh from server to get accurate preview.
        load()
    }
}
