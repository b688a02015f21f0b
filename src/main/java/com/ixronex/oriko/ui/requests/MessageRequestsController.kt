/*
 * Holds the message-requests screen state in StateFlows and changes it through suspend calls to
 * the requests and conversations APIs. load replaces the list from the incoming endpoint. accept
 * and reject remove the handled request locally only after the server call succeeds. accept then
 * looks up the new conversation in the full conversation list, prepares its keys, and publishes it
 * until the UI clears it. load, accept and reject each clear the error first and store an
 * exception's message on failure.
 */
package com.ixronex.oriko.ui.requests

import com.ixronex.oriko.crypto.ConversationKeyStore
import com.ixronex.oriko.network.ConversationsApi
import com.ixronex.oriko.network.RequestsApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageRequestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Controller for the message requests list screen.
 */
class MessageRequestsController(
    private val requestsApi: RequestsApi,
    private val conversationsApi: ConversationsApi,
    private val conversationKeyStore: ConversationKeyStore,
    private val currentUserId: String,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _requests = MutableStateFlow<List<MessageRequestDto>>(emptyList())
    val requests: StateFlow<List<MessageRequestDto>> = _requests.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Set when a request is accepted; cleared by [consumeAcceptedConversation]. */
    private val _acceptedConversation = MutableStateFlow<ConversationDto?>(null)
    val acceptedConversation: StateFlow<ConversationDto?> = _acceptedConversation.asStateFlow()

    /**
     * Resetting to null lets the same flow carry the next accepted conversation as a fresh value.
     */
    fun consumeAcceptedConversation() { _acceptedConversation.value = null }

    suspend fun load() {
        // The loading flag is raised only when the list is empty, so a refresh keeps the current
        // items visible.
        if (_requests.value.isEmpty()) _isLoading.value = true
        _errorMessage.value = null
        try {
            // Asks for up to 30 requests with a null first argument, and the result replaces the
            // whole list.
            val resp = apiCall { requestsApi.incoming(null, 30) }
            _requests.value = resp.requests
        } catch (e: Exception) {
            _errorMessage.value = e.message
        } finally {
            // Runs on both success and failure, so the flag never stays raised.
            _isLoading.value = false
        }
    }

    suspend fun accept(request: MessageRequestDto) {
        _errorMessage.value = null
        try {
            val response = apiCall { requestsApi.accept(request.id) }
            // Removal is by id and happens only after accept succeeded, so a failed call leaves
            // the request listed.
            _requests.update { list -> list.filter { it.id != request.id } }
            // Fetch conversations to get the newly created conversation
            val convosResponse = apiCall { conversationsApi.list() }
            val conversation = convosResponse.conversations
                .firstOrNull { it.id == response.conversationId } ?: return
            // Keys are prepared before publishing, so an exception here sets the error and leaves
            // acceptedConversation unset.
            conversationKeyStore.ensureReady(
                conversation.id,
                currentUserId,
                conversation.participants.map { it.userId },
                conversation.encryptionEnabled,
            )
            _acceptedConversation.value = conversation
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }

    suspend fun reject(request: MessageRequestDto) {
        _errorMessage.value = null
        try {
            apiCall { requestsApi.reject(request.id) }
            // As in accept, a failed reject keeps the request in the list.
            _requests.update { list -> list.filter { it.id != request.id } }
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }
}
