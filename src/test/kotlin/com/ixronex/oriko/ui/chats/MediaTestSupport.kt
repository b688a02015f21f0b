/*
 * Test helpers that set up chat state directly against the backend rather than through the UI. One
 * creates a direct conversation with a newly registered peer. The other uploads files and posts
 * them as one message over the realtime socket. Both block the calling test thread with
 * runBlocking and return server results.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.MessageAttachmentInputDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.realtime.MessageSendPayload
import com.ixronex.oriko.ui.settings.registerAccount
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Registers a peer, then the signed-in user, and returns their direct conversation's id. */
fun directConversationWithNewPeer(): String {
    val peer = registerAccount().user
    // Its result is discarded; what matters is the session it leaves behind, so createOrGet runs
    // as this account with peer.id as the other participant.
    registerAccount()
    return runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)).conversation.id }
}

/** Uploads each file and sends them all in one message of [conversationId]. */
fun sendAttachments(conversationId: String, type: AttachmentType, files: List<Pair<String, ByteArray>>): MessageDto = runBlocking {
    val socket = ServiceLocator.socketClient
    socket.connect()
    // Checks every 50 ms for up to 15 seconds, so the send below happens only after the socket
    // reports connected; otherwise withTimeout throws and the helper fails.
    withTimeout(15_000) { while (!socket.isConnected()) delay(50) }
    val inputs = files.map { (name, bytes) ->
        val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody("application/octet-stream".toMediaType()))
        // map runs the uploads one after another in list order, so the attachments keep the order
        // of files.
        val uploaded = ServiceLocator.uploadsApi.upload(part)
        MessageAttachmentInputDto(uploaded.url, type, size = uploaded.size, fileName = name, mimeType = uploaded.mimeType)
    }
    // A fresh random UUID string goes with every call, so two sends never share one.
    socket.send(MessageSendPayload(conversationId, UUID.randomUUID().toString(), attachments = inputs))
}
