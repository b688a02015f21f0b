package com.ixronex.oriko.realtime

import com.ixronex.oriko.auth.AuthTokenStore
import com.ixronex.oriko.auth.ForceLogoutBus
import com.ixronex.oriko.auth.ForceLogoutEvent
import com.ixronex.oriko.network.AppConfig
import com.ixronex.oriko.network.JsonConfig
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.MessageRequestDto
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URI
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

class SocketClient(internal val tokenStore: AuthTokenStore) {

    private var socket: Socket? = null
    internal var connectedToken: String? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * With no replay, events emitted while nobody collects are lost. tryEmit drops an event when a
     * collector lags by more than 64.
     */
    private val _events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<SocketEvent> = _events.asSharedFlow()

    /**
     * The conversation the user is currently viewing, or null when none is open.
     */
    @Volatile
    var activeConversationId: String? = null
        private set

    fun setActiveConversation(id: String?) { activeConversationId = id }

    /**
     * Guards against a screen closing late and clearing a conversation that another screen has
     * since made active.
     */
    fun clearActiveConversation(id: String) {
        // Only clear if this conversation is still the active one.
        if (activeConversationId == id) activeConversationId = null
    }

    fun isConnected(): Boolean = socket?.connected() == true

    /**
     * Open the socket if a token is available. Idempotent — if already connected with the
     * same token it stays. Socket.IO reconnects automatically; we don't retry from here.
     */
    fun connect() {
        val token = tokenStore.accessToken ?: return
        // The auth token is fixed when the socket is built, so a changed token must go through
        // disconnect and a new socket.
        if (socket?.connected() == true && connectedToken == token) {
            return
        }
        if (socket != null) {
            disconnect()
        }

        // Socket.IO retries on its own, starting at 1 s and backing off to at most 10 s between
        // attempts.
        val options = IO.Options.builder()
            .setReconnection(true)
            .setReconnectionDelay(1_000)
            .setReconnectionDelayMax(10_000)
            .setAuth(mapOf("token" to token))
            .build()

        val s = IO.socket(URI.create(AppConfig.socketUrl), options)
        socket = s
        // Recorded so that a later connect() with a different token sees the mismatch and
        // rebuilds.
        connectedToken = token
        registerHandlers(s)
        s.connect()
    }

    /** Close the socket. */
    fun disconnect() {
        // Removes every handler before disconnecting, so a socket being replaced can no longer
        // push events into [events] or run its connect_error handler.
        socket?.off()
        socket?.disconnect()
        socket = null
        connectedToken = null
    }

    /**
     * Waits for a socket that is already created (i.e. `connect()` was called) to
     * complete the handshake. Returns `false` on timeout — the caller decides what
     * to do (typically `throw Failure.NotConnected()`). If no socket exists at all,
     * returns `false` immediately. Uses Socket.IO's `CONNECT` listener, registered
     * once.
     */
    private suspend fun waitForConnection(timeoutMs: Long): Boolean {
        val s = socket ?: return false
        if (s.connected()) return true
        return try {
            withTimeout(timeoutMs) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    val listener = Emitter.Listener { if (cont.isActive) cont.resume(true) }
                    s.once(Socket.EVENT_CONNECT, listener)
                    // Removes the one-shot listener when the wait times out, so repeated timed-out
                    // waits do not pile up CONNECT listeners on the socket.
                    cont.invokeOnCancellation { s.off(Socket.EVENT_CONNECT, listener) }
                }
            }
        } catch (e: TimeoutCancellationException) {
            false
        }
    }

    /**
     * Joins a conversation's socket room. Throws [Failure] so the caller can show
     * the server's reason.
     */
    suspend fun joinConversation(conversationId: String) {
        val payload = ConversationJoinPayload(conversationId)
        // Only the ok/error check matters here, so the decoded ack is discarded.
        emitAck<ConversationJoinPayload, OkAck>(SocketEventName.CONVERSATION_JOIN, payload)
    }

    /** Leaves a conversation's socket room. Fire-and-forget. */
    fun leaveConversation(conversationId: String) {
        emit(SocketEventName.CONVERSATION_LEAVE, ConversationJoinPayload(conversationId))
    }

    /**
     * Sends a message and resolves with the server-persisted [MessageDto]. Suspends
     * until the server acks; throws [Failure] otherwise.
     */
    suspend fun send(payload: MessageSendPayload): MessageDto {
        val ack = emitAck<MessageSendPayload, MessageAck>(SocketEventName.MESSAGE_SEND, payload)
        return ack.message
    }

    suspend fun edit(payload: MessageEditPayload): MessageDto {
        val ack = emitAck<MessageEditPayload, MessageAck>(SocketEventName.MESSAGE_EDIT, payload)
        return ack.message
    }

    /** Asks the server to delete a message. */
    suspend fun deleteMessage(messageId: String, forEveryone: Boolean) {
        val payload = MessageDeletePayload(messageId = messageId, forEveryone = forEveryone)
        emitAck<MessageDeletePayload, OkAck>(SocketEventName.MESSAGE_DELETE, payload)
    }

    /** Forwards selected messages into one or more destination conversations. */
    suspend fun forward(payload: MessageForwardPayload): List<MessageDto> {
        val ack = emitAck<MessageForwardPayload, MessagesAck>(SocketEventName.MESSAGE_FORWARD, payload)
        return ack.messages
    }

    @Serializable
    private data class MessagesAck(
        val ok: Boolean,
        val error: String? = null,
        val messages: List<MessageDto>,
    )

    private inline fun <reified Payload> emit(event: String, payload: Payload) {
        /**
         * Unlike emitAck, this never waits for a handshake. With no socket the event is dropped
         * without notice.
         */
        val s = socket ?: return
        val json = JsonConfig.json.encodeToString(payload)
        s.emit(event, JSONObject(json))
    }

    /**
     * Sends an event with a callback-style ack and awaits the typed response. Returns
     * the decoded [Response] on success, or throws [Failure] on timeout / server reject.
     */
    private suspend inline fun <reified Payload, reified Response> emitAck(
        event: String,
        payload: Payload,
        timeoutMs: Long = 15_000,
    ): Response {
        val s = socket ?: throw Failure.NotConnected()
        // Wait briefly for a pending handshake instead of failing at once.
        if (!s.connected() && !waitForConnection(5_000)) {
            throw Failure.NotConnected()
        }
        val payloadJson = JsonConfig.json.encodeToString(payload)
        val payloadObject = JSONObject(payloadJson)
        val resultText = try {
            withTimeout(timeoutMs) {
                suspendCancellableCoroutine<String> { cont ->
                    s.emit(event, arrayOf<Any>(payloadObject), Ack { args ->
                        if (cont.isActive) cont.resume(args.firstOrNull()?.toString() ?: "")
                    })
                }
            }
        } catch (e: TimeoutCancellationException) {
            throw Failure.TimedOut()
        }
        // An ack with no arguments arrives here as the empty string and is treated as malformed.
        if (resultText.isEmpty()) throw Failure.BadPayload()

        // Check `ok` on the raw JSON before decoding the typed response.
        val root = try { JsonConfig.json.parseToJsonElement(resultText) }
                   catch (e: Exception) { throw Failure.BadPayload() } as? JsonObject ?: throw Failure.BadPayload()
        // A missing "ok" counts as false, so an ack without it is treated as a rejection, never as
        // a success.
        val ok = root["ok"]?.jsonPrimitive?.boolean ?: false
        if (!ok) {
            // Uses the server's "error" text when present, otherwise a generic reason, so callers
            // can show it as is.
            throw Failure.Rejected(root["error"]?.jsonPrimitive?.contentOrNull ?: "Request rejected")
        }
        // Decoding runs only after "ok" passed. An accepted ack missing a required field, such as
        // message or messages, still ends as BadPayload.
        return try {
            JsonConfig.json.decodeFromString<Response>(resultText)
        } catch (e: Exception) {
            throw Failure.BadPayload()
        }
    }

    /**
     * Registers the backend-emitted events on the socket and pipes parsed events
     * to [events]. Unknown events are ignored by Socket.IO; malformed payloads are
     * dropped.
     *
     * An unauthorized connect_error stops the socket and raises the force-logout.
     * Other connect errors are left to Socket.IO's own reconnection.
     */
    private fun registerHandlers(s: Socket) {
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val reason = args.firstOrNull()?.toString().orEmpty()
            if (reason.contains("unauthorized", ignoreCase = true)) {
                // Runs off the Socket.IO callback thread. Clearing the fields stops connect() from
                // treating this socket as current.
                scope.launch {
                    socket?.disconnect()
                    socket = null
                    connectedToken = null
                    ForceLogoutBus.emit(
                        ForceLogoutEvent("Your session expired — please sign in again."),
                    )
                }
            }
        }
        register<MessageDto>(s, SocketEventName.MESSAGE_NEW) { SocketEvent.MessageNew(it) }
        register<MessageDto>(s, SocketEventName.MESSAGE_EDITED) { SocketEvent.MessageEdited(it) }
        register<MessageDeletedPayload>(s, SocketEventName.MESSAGE_DELETED) { SocketEvent.MessageDeleted(it) }
        register<ConversationDto>(s, SocketEventName.CONVERSATION_CREATED) { SocketEvent.ConversationCreated(it) }
        register<ConversationDeletedPayload>(s, SocketEventName.CONVERSATION_DELETED) { SocketEvent.ConversationDeleted(it) }
        register<ConversationReadPayload>(s, SocketEventName.CONVERSATION_READ) { SocketEvent.ConversationRead(it) }
        register<ConversationParticipantsUpdatedPayload>(s, SocketEventName.CONVERSATION_PARTICIPANTS_UPDATED) {
            SocketEvent.ParticipantsUpdated(it)
        }
        register<ConversationInfoUpdatedPayload>(s, SocketEventName.CONVERSATION_INFO_UPDATED) {
            SocketEvent.ConversationInfoUpdated(it)
        }
        register<PresenceUpdatePayload>(s, SocketEventName.PRESENCE_UPDATE) { SocketEvent.PresenceUpdate(it) }
        register<MessageReactionUpdatedPayload>(s, SocketEventName.MESSAGE_REACTION_UPDATED) {
            SocketEvent.MessageReactionUpdated(it)
        }
        // Message-request lifecycle events.
        register<MessageRequestDto>(s, SocketEventName.MESSAGE_REQUEST_CREATED) { SocketEvent.MessageRequestCreated(it) }
        register<MessageRequestDto>(s, SocketEventName.MESSAGE_REQUEST_ACCEPTED) { SocketEvent.MessageRequestAccepted(it) }
        register<MessageRequestDto>(s, SocketEventName.MESSAGE_REQUEST_REJECTED) { SocketEvent.MessageRequestRejected(it) }
        register<MessageRequestDto>(s, SocketEventName.MESSAGE_REQUEST_CANCELED) { SocketEvent.MessageRequestCanceled(it) }
        // notification:created carries no payload that is parsed here; only the bus is poked.
        s.on(SocketEventName.NOTIFICATION_CREATED) { _ -> _events.tryEmit(SocketEvent.NotificationCreated) }
    }

    private inline fun <reified Payload> register(
        s: Socket,
        event: String,
        crossinline wrap: (Payload) -> SocketEvent,
    ) {
        s.on(event) { args ->
            val raw = args.firstOrNull() ?: return@on
            // A payload that fails to decode is dropped silently. One bad event never stops the
            // listener or reaches collectors.
            val payload = runCatching {
                JsonConfig.json.decodeFromString<Payload>(raw.toString())
            }.getOrNull() ?: return@on
            _events.tryEmit(wrap(payload))
        }
    }

    sealed class Failure(message: String) : Exception(message) {
        class NotConnected : Failure("Not connected")
        class TimedOut : Failure("Server did not respond")
        class BadPayload : Failure("Malformed server response")
        class Rejected(reason: String) : Failure(reason)
    }

    @Serializable
    private data class OkAck(
        val ok: Boolean,
        val error: String? = null,
    )

    @Serializable
    private data class MessageAck(
        val ok: Boolean,
        val error: String? = null,
        val message: MessageDto,
    )
}
