package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.crypto.MessageCrypto
import com.ixronex.oriko.network.ConversationsApi
import com.ixronex.oriko.network.ReactionRequestDto
import com.ixronex.oriko.network.UploadsApi
import com.ixronex.oriko.network.UserPresenceDto
import com.ixronex.oriko.network.UsersApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.AttachmentDto
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageAttachmentInputDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.ReplyPreviewDto
import com.ixronex.oriko.realtime.MessageEditPayload
import com.ixronex.oriko.realtime.MessageSendPayload
import com.ixronex.oriko.realtime.SocketClient
import com.ixronex.oriko.storage.cache.ChatCacheStore
import com.ixronex.oriko.storage.cache.PendingMessageRow
import com.ixronex.oriko.storage.cache.PendingMessageStore
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Drives a single chat screen's history, realtime events and composing. */
class ChatController(
    internal val conversationsApi: ConversationsApi,
    private val uploadsApi: UploadsApi,
    private val usersApi: UsersApi,
    internal val socketClient: SocketClient,
    private val messageCrypto: MessageCrypto,
    internal val currentUserId: String,
    internal val conversationId: String,
    initialConversation: ConversationDto,
    private val attachmentLoadFailedMessage: String,
    private val deleteMessagesFailedMessage: (Int) -> String,
    internal val chatCacheStore: ChatCacheStore,
    private val pendingMessageStore: PendingMessageStore,
) {
    /**
     * SupervisorJob keeps a failure in one launched job, such as history loading, from cancelling
     * the event collector. After stop() cancels the scope, start() launches nothing that runs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val _messages = MutableStateFlow<List<MessageDto>>(emptyList())
    val messages: StateFlow<List<MessageDto>> = _messages.asStateFlow()

    private val _deliveryStatus = MutableStateFlow<Map<String, MessageDeliveryStatus>>(emptyMap())
    val deliveryStatus: StateFlow<Map<String, MessageDeliveryStatus>> = _deliveryStatus.asStateFlow()

    // Payloads of sent-but-unconfirmed messages, kept to allow a retry.
    private val pendingPayloads = mutableMapOf<String, MessageSendPayload>()

    internal val _conversation =
        MutableStateFlow(initialConversation)
    val conversation: StateFlow<ConversationDto> = _conversation.asStateFlow()

    internal val _presence = MutableStateFlow<UserPresenceDto?>(null)
    val presence: StateFlow<UserPresenceDto?> = _presence.asStateFlow()

    private val _isLoadingHistory = MutableStateFlow(false)
    val isLoadingHistory: StateFlow<Boolean> = _isLoadingHistory.asStateFlow()

    // Cursor of the page before the oldest loaded one; null once the first message is loaded.
    private var nextCursor: String? = null

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Files staged in the composer, sent together with the next message.
    private val _pendingAttachments = MutableStateFlow<List<AttachmentDraft>>(emptyList())
    val pendingAttachments: StateFlow<List<AttachmentDraft>> = _pendingAttachments.asStateFlow()

    // The message the composer is currently replying to, if any.
    private val _replyingTo = MutableStateFlow<MessageDto?>(null)
    val replyingTo: StateFlow<MessageDto?> = _replyingTo.asStateFlow()

    // The own message currently being edited in the composer, if any.
    private val _editing = MutableStateFlow<MessageDto?>(null)
    val editing: StateFlow<MessageDto?> = _editing.asStateFlow()

    // Multi-select mode for bulk deletion: active selection and picked ids.
    private val _isSelecting = MutableStateFlow(false)
    val isSelecting: StateFlow<Boolean> = _isSelecting.asStateFlow()

    private val _selectedMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedMessageIds: StateFlow<Set<String>> = _selectedMessageIds.asStateFlow()

    private fun getParticipantUserIds(): List<String> =
        _conversation.value.otherParticipantIds(currentUserId)

    /** The other participant's id in a one-to-one chat; null for a group chat. */
    internal val otherParticipantId: String?
        get() = getParticipantUserIds().firstOrNull().takeUnless { _conversation.value.isGroup }

    fun applyConversationUpdate(updated: ConversationDto) {
        _conversation.value = updated
    }

    fun addAttachment(draft: AttachmentDraft) {
        _pendingAttachments.update { it + draft }
    }

    fun removeAttachment(id: String) {
        _pendingAttachments.update { it.filterNot { attachment -> attachment.id == id } }
    }

    fun setReplyingTo(message: MessageDto) {
        _replyingTo.value = message
    }

    fun clearReplyingTo() {
        _replyingTo.value = null
    }

    fun setEditing(message: MessageDto) {
        // Replying and editing are mutually exclusive in the composer.
        _replyingTo.value = null
        _editing.value = message
    }

    fun clearEditing() {
        _editing.value = null
    }

    /** Edits one of the current user's own messages in place. */
    suspend fun submitEdit(message: MessageDto, newText: String) {
        // The edit mode is cleared first, so blank text ends the edit without sending anything.
        _editing.value = null
        val text = newText.trim()
        if (text.isEmpty()) return
        try {
            val encrypted = messageCrypto.encrypt(
                text,
                conversationId,
                currentUserId,
                getParticipantUserIds(),
                _conversation.value.encryptionEnabled,
            )
            // Fail closed: an edit is never sent as plaintext.
            if (!encrypted.encrypted) throw EncryptionUnavailableException()
            val updated = socketClient.edit(
                MessageEditPayload(message.id, encrypted.body, encrypted.nonce, encrypted.encrypted),
            )
            handleEdited(updated)
        } catch (error: Exception) {
            _errorMessage.value = error.message
        }
    }

    /** Decrypts [message] and swaps it into the list in place. */
    internal suspend fun handleEdited(message: MessageDto) {
        val display = messageCrypto.decrypt(message, currentUserId)
        // A message not already in the list is not added here, but it is still written to the
        // cache.
        _messages.update { list -> list.map { if (it.id == display.id) display else it } }
        chatCacheStore.upsert(message)
    }

    /** True when [messageId] belongs to the current user. */
    fun isOwn(messageId: String): Boolean =
        _messages.value.firstOrNull { it.id == messageId }?.senderId == currentUserId

    /** Enters selection mode with [messageId] picked. */
    fun enterSelection(messageId: String) {
        _isSelecting.value = true
        _selectedMessageIds.value = setOf(messageId)
    }

    /** Toggles a tapped message in/out of the selection; leaves the mode when empty. */
    fun toggleSelection(messageId: String) {
        _selectedMessageIds.update { current ->
            val next = if (messageId in current) current - messageId else current + messageId
            // update may rerun this lambda under contention. The side effect only ever writes
            // false, so repeating it is harmless.
            if (next.isEmpty()) _isSelecting.value = false
            next
        }
    }

    fun exitSelection() {
        _isSelecting.value = false
        _selectedMessageIds.value = emptySet()
    }

    /**
     * Deletes the selected messages, drops the ones that succeeded from the
     * list and surfaces a single error for any that failed.
     */
    suspend fun deleteSelected(forEveryone: Boolean) {
        // Ids are captured before exitSelection() empties the selection.
        val ids = _selectedMessageIds.value
        if (ids.isEmpty()) return
        exitSelection()
        _errorMessage.value = null

        // Deletes run concurrently. runCatching turns each failure into a null, so one failed id
        // neither cancels the others nor escapes.
        val deleted = coroutineScope {
            ids.map { id ->
                async {
                    runCatching { socketClient.deleteMessage(id, forEveryone) }.map { id }
                }
            }.awaitAll().mapNotNull { it.getOrNull() }.toSet()
        }
        if (deleted.isNotEmpty()) {
            _messages.update { list -> list.filterNot { it.id in deleted } }
            chatCacheStore.removeMessages(conversationId, deleted)
        }
        // Example: 5 selected and 3 deleted gives a failure count of 2.
        val failed = ids.size - deleted.size
        if (failed > 0) _errorMessage.value = deleteMessagesFailedMessage(failed)
    }

    /** Deletes a single message; on success removes the local copy. Returns whether it succeeded. */
    suspend fun deleteMessage(messageId: String, forEveryone: Boolean): Boolean {
        val deleted = runCatching { socketClient.deleteMessage(messageId, forEveryone) }.isSuccess
        if (deleted) {
            _messages.update { list -> list.filterNot { it.id == messageId } }
            chatCacheStore.removeMessage(messageId)
        }
        return deleted
    }

    fun start() {
        // Set synchronously before any coroutine starts.
        socketClient.setActiveConversation(conversationId)

        // A failed join is ignored here.
        scope.launch {
            // A failed join is swallowed, so it neither ends the scope nor shows an error.
            runCatching { socketClient.joinConversation(conversationId) }
        }

        // Show cached messages first, then reconcile with the server.
        scope.launch {
            // Skipped if history already filled the list, so stale cache never replaces server
            // data. The check happens only before the cache read, not after.
            if (_messages.value.isNotEmpty()) return@launch
            val cached = messageCrypto.decrypt(chatCacheStore.cachedMessages(conversationId, HISTORY_PAGE_SIZE), currentUserId)
                .sortedBy { it.createdAt }
            // Keep not-yet-sent messages on top of the cached server history too.
            val withPending = mergeWithPending(cached)
            if (withPending.isNotEmpty()) _messages.value = withPending
        }
        // History and presence load in parallel with the cache read; whichever finishes last
        // decides what the list shows.
        scope.launch { loadHistory() }
        scope.launch { loadPresence() }
        scope.launch { socketClient.events.collect(ChatEventCollector(this@ChatController)) }
    }

    // A failed presence fetch clears the presence instead of surfacing an error.
    private suspend fun loadPresence() {
        val otherId = otherParticipantId ?: return
        // Any failure leaves presence null.
        _presence.value = runCatching { apiCall { usersApi.presence(otherId) } }.getOrNull()
    }

    /** Leaves the conversation and cancels this controller's work. */
    fun stop() {
        // Leaving happens before cancellation; scope.cancel() stops the event collector and any
        // in-flight loads.
        socketClient.clearActiveConversation(conversationId)
        socketClient.leaveConversation(conversationId)
        scope.cancel()
    }

    private suspend fun loadHistory() {
        _isLoadingHistory.value = true
        _errorMessage.value = null
        try {
            // Snapshot taken before the upsert so the diff below finds removals. Example: cache
            // A,B,C and server B,C,D means A is removed. Only ids among the newest
            // HISTORY_PAGE_SIZE cached rows are candidates.
            val cachedBefore = chatCacheStore.cachedMessages(conversationId, HISTORY_PAGE_SIZE).map { it.id }.toSet()
            val page = apiCall {
                conversationsApi.messages(
                    conversationId,
                    limit = HISTORY_PAGE_SIZE,
                )
            }
            // Mirror the server's view: cached messages the server no longer
            // returns are dropped from the cache.
            chatCacheStore.upsert(page.messages)
            nextCursor = page.nextCursor
            // Server ids are removed from the snapshot, so rows the server still returns are never
            // pruned.
            chatCacheStore.removeMessages(conversationId, cachedBefore - page.messages.map { it.id }.toSet())
            // Sends still marked as sending that the server doesn't have are marked failed.
            reconcileSendingRows(page.messages)
            // Runs after reconcileSendingRows so merged rows already show FAILED for
            // unacknowledged sends.
            _messages.value = mergeWithPending(
                messageCrypto.decrypt(page.messages, currentUserId)
                    .sortedBy { it.createdAt },
            )
        } catch (error: Exception) {
            _errorMessage.value = error.message
        } finally {
            _isLoadingHistory.value = false
        }
    }

    /** Prepends the page of history before the oldest loaded message; a no-op on the last page. */
    suspend fun loadOlder() {
        val cursor = nextCursor ?: return
        if (_isLoadingHistory.value) return
        _isLoadingHistory.value = true
        try {
            val page = apiCall { conversationsApi.messages(conversationId, limit = HISTORY_PAGE_SIZE, before = cursor) }
            nextCursor = page.nextCursor
            chatCacheStore.upsert(page.messages)
            val older = messageCrypto.decrypt(page.messages, currentUserId)
            _messages.update { list ->
                val known = list.map { it.id }.toSet()
                (older.filterNot { it.id in known } + list).sortedBy { it.createdAt }
            }
        } catch (error: Exception) {
            _errorMessage.value = error.message
        } finally {
            _isLoadingHistory.value = false
        }
    }

    /**
     * Adds this chat's not-yet-confirmed messages (in [MessageDeliveryStatus.SENDING]
     * or failed) on top of [server], so they survive reloads and app restarts.
     * Rows the server already has are confirmed instead of duplicated.
     */
    private suspend fun mergeWithPending(server: List<MessageDto>): List<MessageDto> {
        val pending = pendingMessageStore.pendingMessages(conversationId)
        if (pending.isEmpty()) return server
        val knownClientIds = server.mapNotNull { it.clientMessageId }.toSet()
        val merged = server.toMutableList()
        for (row in pending) {
            // The server already holds this send, so the row is confirmed and not shown twice.
            if (row.clientMessageId in knownClientIds) {
                pendingMessageStore.markSent(row.clientMessageId)
                pendingPayloads.remove(row.clientMessageId)
            } else {
                pendingPayloads[row.clientMessageId] = row.payload
                _deliveryStatus.update {
                    // Any stored status other than "FAILED" is shown as SENDING.
                    it + (row.clientMessageId to
                        if (row.status == "FAILED") MessageDeliveryStatus.FAILED
                        else MessageDeliveryStatus.SENDING)
                }
                merged.add(messageCrypto.decrypt(placeholderMessage(row), currentUserId))
            }
        }
        return merged.sortedBy { it.createdAt }
    }

    /** A renderable stand-in for a queued send row (keeps media attachments). */
    private fun placeholderMessage(row: PendingMessageRow) = MessageDto(
        id = row.clientMessageId,
        conversationId = row.conversationId,
        senderId = currentUserId,
        body = row.payload.body,
        nonce = row.payload.nonce,
        encrypted = row.payload.encrypted ?: false,
        attachments = row.payload.attachments.orEmpty().mapIndexed { index, attachment ->
            attachment.toLocalAttachmentDto("${row.clientMessageId}-$index")
        },
        createdAt = row.localCreatedAt,
        clientMessageId = row.clientMessageId,
    )

    /** Marks stored sends still "sending" that the server never acknowledged as failed. */
    private suspend fun reconcileSendingRows(server: List<MessageDto>) {
        val knownClientIds = server.mapNotNull { it.clientMessageId }.toSet()
        for (row in pendingMessageStore.pendingMessages(conversationId)) {
            // Rows already FAILED are left as they are; only SENDING rows the server lacks change.
            if (row.status == "SENDING" && row.clientMessageId !in knownClientIds) {
                pendingMessageStore.markFailed(row.clientMessageId)
            }
        }
    }

    internal suspend fun handleIncoming(message: MessageDto) {
        val display = messageCrypto.decrypt(message, currentUserId)
        _messages.update { list ->
            // Our own sends echo back with the shared clientMessageId; treat the echo
            // as an update so an optimistically appended message isn't duplicated.
            val ownIndex = display.clientMessageId?.let { clientId ->
                list.indexOfFirst { it.clientMessageId != null && it.clientMessageId == clientId }
            } ?: -1
            when {
                // The echo takes the optimistic row's slot without re-sorting. An unmatched
                // message is appended and the list is sorted by createdAt.
                ownIndex != -1 -> list.toMutableList().also { it[ownIndex] = display }
                else -> (list + display).sortedBy { it.createdAt }
            }
        }
        // The cache stores the message as received; only the in-memory list holds the decrypted
        // form.
        chatCacheStore.upsert(message)
    }

    suspend fun send(text: String) {
        val body = text.trim()
        val attachments = _pendingAttachments.value
        // With nothing to send, the reply target and staged files are left untouched.
        if (body.isEmpty() && attachments.isEmpty()) return
        // Grab and clear the reply target up front.
        val replyTarget = _replyingTo.value
        _replyingTo.value = null
        // Take the files up front too, so the tray clears while they upload.
        _pendingAttachments.value = emptyList()
        _isSending.value = true
        _errorMessage.value = null

        // One id ties the server message, the echo and any retry together.
        val clientMessageId = UUID.randomUUID().toString()
        val replyPreview = replyTarget?.let {
            ReplyPreviewDto(
                id = it.id,
                senderId = it.senderId,
                body = it.body,
                hasAttachments = it.attachments.isNotEmpty(),
                encrypted = false,
            )
        }

        // A lone video note gets a placeholder message with a "sending" status
        // while it uploads.
        val placeholder = attachments.singleOrNull()?.takeIf { it.isVideoNote }?.let { draft ->
            MessageDto(
                id = clientMessageId,
                conversationId = conversationId,
                senderId = currentUserId,
                body = null,
                nonce = null,
                encrypted = false,
                attachments = listOf(draft.toPlaceholderAttachmentDto("$clientMessageId-0")),
                createdAt = Instant.now().toString(),
                clientMessageId = clientMessageId,
                replyTo = replyPreview,
            ).also { message ->
                _messages.update { it + message }
                _deliveryStatus.update { it + (clientMessageId to MessageDeliveryStatus.SENDING) }
            }
        }

        val uploadedAttachments: List<MessageAttachmentInputDto>
        try {
            // Upload the files first; the message is dispatched once they're in.
            uploadedAttachments = attachments.map { attachment -> uploadAttachment(attachment) }
        } catch (error: Exception) {
            // Surface upload failures and give the staged files back.
            if (placeholder != null) {
                // The placeholder is keyed by clientMessageId, so it and its status are removed
                // together.
                _messages.update { list -> list.filterNot { it.id == clientMessageId } }
                _deliveryStatus.update { it - clientMessageId }
            }
            _pendingAttachments.value = attachments
            // Falls back to the supplied text when the exception carries no message.
            _errorMessage.value = error.message ?: attachmentLoadFailedMessage
            _isSending.value = false
            return
        }

        try {
            // Only text is end-to-end encrypted; attachments stay as-is.
            val encrypted = if (body.isNotEmpty()) {
                messageCrypto.encrypt(
                    body,
                    conversationId,
                    currentUserId,
                    getParticipantUserIds(),
                    _conversation.value.encryptionEnabled,
                )
            } else {
                null
            }

            // Show the message immediately so the chat stays responsive even if the
            // realtime acknowledgement is slow or fails.
            val localAttachments = uploadedAttachments.mapIndexed { index, attachment ->
                attachment.toLocalAttachmentDto("$clientMessageId-$index")
            }
            // The placeholder keeps its id and createdAt; only its attachments switch to the
            // uploaded ones.
            if (placeholder != null) {
                _messages.update { list ->
                    list.map { if (it.id == clientMessageId) it.copy(attachments = localAttachments) else it }
                }
            } else {
                // The optimistic copy holds the plaintext with encrypted = false, so nothing has
                // to be decrypted to render it.
                val optimistic = MessageDto(
                    id = clientMessageId,
                    conversationId = conversationId,
                    senderId = currentUserId,
                    body = body.ifEmpty { null },
                    nonce = null,
                    encrypted = false,
                    attachments = localAttachments,
                    createdAt = Instant.now().toString(),
                    clientMessageId = clientMessageId,
                    replyTo = replyPreview,
                )
                _messages.update { it + optimistic }
                _deliveryStatus.update {
                    it + (clientMessageId to MessageDeliveryStatus.SENDING)
                }
            }

            val payload = MessageSendPayload(
                conversationId = conversationId,
                clientMessageId = clientMessageId,
                body = encrypted?.body,
                nonce = encrypted?.nonce,
                encrypted = encrypted?.encrypted,
                notificationBody = if (encrypted?.encrypted == true) null else body.ifEmpty { null },
                attachments = uploadedAttachments.takeIf { it.isNotEmpty() },
                replyToId = replyTarget?.id,
            )
            // Registered before sending, so retry() can find the payload if send throws.
            pendingPayloads[clientMessageId] = payload
            // A body that wasn't encrypted isn't written to the store.
            val storedPayload = if (encrypted != null && !encrypted.encrypted) {
                payload.copy(body = null, nonce = null, encrypted = null, notificationBody = null)
            } else {
                payload
            }
            pendingMessageStore.upsert(clientMessageId, conversationId, "SENDING", storedPayload)

            // Fail closed instead of silently delivering plaintext if the
            // crypto binding ever stopped encrypting.
            if (body.isNotEmpty() && encrypted?.encrypted != true) throw EncryptionUnavailableException()
            // handleIncoming matches the echo by clientMessageId and replaces the optimistic row.
            // SENT is set only after that.
            val sent = socketClient.send(payload)
            pendingPayloads.remove(clientMessageId)
            pendingMessageStore.markSent(clientMessageId)
            handleIncoming(sent)
            _deliveryStatus.update {
                it + (clientMessageId to MessageDeliveryStatus.SENT)
            }
        } catch (error: Exception) {
            // Any failure, including the encryption check, leaves the message visible, marked
            // FAILED, with its payload kept for retry.
            pendingMessageStore.markFailed(clientMessageId)
            _deliveryStatus.update {
                it + (clientMessageId to MessageDeliveryStatus.FAILED)
            }
        } finally {
            _isSending.value = false
        }
    }

    /** Re-sends a previously failed message with the same clientMessageId. */
    suspend fun retry(clientMessageId: String) {
        // Without an in-memory payload this is a no-op. Payloads are restored from the store by
        // mergeWithPending.
        var payload = pendingPayloads[clientMessageId] ?: return
        _deliveryStatus.update { it + (clientMessageId to MessageDeliveryStatus.SENDING) }
        pendingMessageStore.markSending(clientMessageId)
        try {
            // A payload that wasn't encrypted is encrypted before retrying.
            if (payload.encrypted != true) {
                val text = payload.body
                val reencrypted = if (text.isNullOrEmpty()) {
                    null
                } else {
                    messageCrypto.encrypt(
                        text,
                        conversationId,
                        currentUserId,
                        getParticipantUserIds(),
                        _conversation.value.encryptionEnabled,
                    )
                }
                // Text that still can't be encrypted aborts the retry. So does a payload with
                // neither text nor attachments, which is what a stripped plaintext row with no
                // files becomes.
                if (text != null && reencrypted?.encrypted != true) throw EncryptionUnavailableException()
                if (text == null && payload.attachments.isNullOrEmpty()) throw EncryptionUnavailableException()
                // For an attachments-only payload, reencrypted is null, so body, nonce and
                // encrypted all become null.
                payload = payload.copy(body = reencrypted?.body, nonce = reencrypted?.nonce, encrypted = reencrypted?.encrypted)
                pendingPayloads[clientMessageId] = payload
                pendingMessageStore.upsert(
                    clientMessageId,
                    conversationId,
                    "SENDING",
                    payload,
                )
            }
            val sent = socketClient.send(payload)
            pendingPayloads.remove(clientMessageId)
            pendingMessageStore.markSent(clientMessageId)
            handleIncoming(sent)
            _deliveryStatus.update { it + (clientMessageId to MessageDeliveryStatus.SENT) }
        } catch (error: Exception) {
            pendingMessageStore.markFailed(clientMessageId)
            _deliveryStatus.update { it + (clientMessageId to MessageDeliveryStatus.FAILED) }
        }
    }

    /** Drops a failed message from the chat and discards its pending payload. */
    suspend fun deleteFailed(clientMessageId: String) {
        pendingPayloads.remove(clientMessageId)
        pendingMessageStore.remove(clientMessageId)
        // Removal goes by clientMessageId, which covers both placeholder and optimistic rows.
        _messages.update { list -> list.filterNot { it.clientMessageId == clientMessageId } }
        _deliveryStatus.update { it - clientMessageId }
    }

    /** Sets (or replaces) the current user's emoji reaction on a message. */
    suspend fun setReaction(message: MessageDto, emoji: String) {
        try {
            // The local message list is not changed here.
            apiCall { conversationsApi.setReaction(conversationId, message.id, ReactionRequestDto(emoji)) }
        } catch (error: Exception) {
            _errorMessage.value = error.message
        }
    }

    /** Removes the current user's reaction from a message. */
    suspend fun removeReaction(message: MessageDto) {
        try {
            apiCall { conversationsApi.removeReaction(conversationId, message.id) }
        } catch (error: Exception) {
            _errorMessage.value = error.message
        }
    }

    /** Uploads a single file and returns the attachment input for the message. */
    private suspend fun uploadAttachment(draft: AttachmentDraft): MessageAttachmentInputDto {
        // The whole file is held in memory. An unparsable MIME type gives a null media type, so
        // the part is sent without a content type.
        val filePart = MultipartBody.Part.createFormData(
            "file",
            draft.fileName,
            draft.bytes.toRequestBody(draft.mimeType.toMediaTypeOrNull()),
        )
        val uploaded = apiCall { uploadsApi.upload(filePart) }
        return MessageAttachmentInputDto(
            url = uploaded.url,
            type = when (draft.intent) {
                AttachmentIntent.IMAGE -> AttachmentType.IMAGE
                AttachmentIntent.VOICE -> AttachmentType.VOICE
                AttachmentIntent.VIDEO_NOTE -> AttachmentType.VIDEO_NOTE
                AttachmentIntent.VIDEO -> AttachmentType.VIDEO
                AttachmentIntent.FILE -> AttachmentType.FILE
            },
            width = draft.width,
            height = draft.height,
            duration = draft.duration,
            size = draft.bytes.size,
            fileName = draft.fileName,
            mimeType = draft.mimeType,
        )
    }

    companion object {
        /**
         * Shared by the cache read, the server fetch and the cache-pruning snapshot, so all three
         * cover the same window.
         */
        private const val HISTORY_PAGE_SIZE = 50
    }
}

/** Локальный blob как [AttachmentDto] для мгновенного UI до ответа API. */
internal fun MessageAttachmentInputDto.toLocalAttachmentDto(id: String): AttachmentDto =
    AttachmentDto(
        id = id,
        url = url,
        type = type,
        width = width,
        height = height,
        duration = duration,
        size = size,
        fileName = fileName,
        mimeType = mimeType,
    )

/** Локальное вложение-заглушка с пустым url, пока файл не загружен. */
internal fun AttachmentDraft.toPlaceholderAttachmentDto(id: String): AttachmentDto =
    AttachmentDto(
        id = id,
        url = "",
        type = when (intent) {
            // The when must cover every AttachmentIntent, so a new intent will not compile until
            // it is mapped. Size is taken from the in-memory bytes because nothing has been
            // uploaded yet.
            AttachmentIntent.IMAGE -> AttachmentType.IMAGE
            AttachmentIntent.VOICE -> AttachmentType.VOICE
            AttachmentIntent.VIDEO_NOTE -> AttachmentType.VIDEO_NOTE
            AttachmentIntent.VIDEO -> AttachmentType.VIDEO
            AttachmentIntent.FILE -> AttachmentType.FILE
        },
        width = width,
        height = height,
        duration = duration,
        size = bytes.size,
        fileName = fileName,
        mimeType = mimeType,
    )
