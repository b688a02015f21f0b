/*
 * Loads the user's conversations as forward targets and forwards a batch of messages to one chosen
 * conversation over the socket, re-encrypting each message body for the target's participants.
 * State flows expose the target list, loading and forwarding flags, and the last error to
 * observers. Both calls catch exceptions and report them through errorMessage instead of throwing.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.crypto.MessageCrypto
import com.ixronex.oriko.network.ConversationsApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.realtime.MessageForwardBody
import com.ixronex.oriko.realtime.MessageForwardPayload
import com.ixronex.oriko.realtime.SocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ForwardController(
    private val conversationsApi: ConversationsApi,
    private val socketClient: SocketClient,
    private val messageCrypto: MessageCrypto,
    private val currentUserId: String
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _conversations = MutableStateFlow<List<ConversationDto>>(emptyList())
    val conversations: StateFlow<List<ConversationDto>> = _conversations.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isForwarding = MutableStateFlow(false)
    val isForwarding: StateFlow<Boolean> = _isForwarding.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Cancelling the scope is permanent, so coroutines launched in it afterwards do not run.
     */
    fun stop() {
        scope.cancel()
    }

    suspend fun load() {
        // The earlier error is cleared first so a stale message is not shown with fresh data;
        // finally resets the flag on success and failure alike.
        _isLoading.value = true
        _errorMessage.value = null
        try {
            val response = apiCall { conversationsApi.list() }
            // Conversations for which isSystemAccountChat(currentUserId) is true are dropped from
            // the targets.
            _conversations.value = response.conversations.filter { conversation ->
                !conversation.isSystemAccountChat(currentUserId)
            }
        } catch (err: Exception) {
            // On failure the previous list is kept; a null exception message leaves errorMessage
            // null.
            _errorMessage.value = err.message
        } finally {
            _isLoading.value = false
        }
    }

    suspend fun forward(messages: List<MessageDto>, target: ConversationDto): Boolean {
        // An empty selection returns false without changing any flag or calling the socket.
        if (messages.isEmpty()) return false
        _isForwarding.value = true
        _errorMessage.value = null
        return try {
            // These participants are the recipients passed to encrypt for every body.
            val targetParticipantIds = target.otherParticipantIds(currentUserId)
            // Messages without a body are forwarded by id only, with no re-encrypted body
            val bodies = messages.mapNotNull { message ->
                val plaintext = message.body ?: return@mapNotNull null
                val encrypted = messageCrypto.encrypt(
                    plaintext,
                    target.id,
                    currentUserId,
                    targetParticipantIds,
                    target.encryptionEnabled
                )
                MessageForwardBody(
                    messageId = message.id,
                    body = encrypted.body,
                    nonce = encrypted.nonce,
                    encrypted = encrypted.encrypted,
                    notificationBody = if (encrypted.encrypted) "" else plaintext
                )
            }

            // messageIds lists every selected message, including body-less ones; with two
            // body-less messages, two ids are sent and reencryptedBodies is null rather than an
            // empty list.
            socketClient.forward(
                MessageForwardPayload(
                    messageIds = messages.map { it.id },
                    targetConversationId = target.id,
                    reencryptedBodies = bodies.ifEmpty { null }
                )
            )
            // True only means the socket call returned without throwing.
            true
        } catch (err: Exception) {
            // If encrypting any body throws, this happens before the socket call, so none of the
            // batch is sent.
            _errorMessage.value = err.message
            false
        } finally {
            _isForwarding.value = false
        }
    }
}
