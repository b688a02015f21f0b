/*
 * Encrypts outgoing text with a per-conversation secret-box key and decrypts received MessageDto
 * bodies and reply previews. encrypt asks ConversationKeyStore to prepare a key, seals the UTF-8
 * bytes under a fresh nonce and returns both as Base64. With no key it returns the plaintext
 * flagged unencrypted. decrypt loads the key once per message and sends body and reply through
 * decryptBody.
 */
package com.ixronex.oriko.crypto

import android.util.Base64
import com.ixronex.oriko.network.dto.MessageDto
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * End-to-end encrypts outgoing text messages with the conversation's symmetric key, and decrypts
 * received messages with the cached key. Decryption failures degrade to a placeholder.
 */
class MessageCrypto(private val keys: ConversationKeyStore) {

    /**
     * nonce is null and encrypted is false exactly when body is plaintext.
     */
    data class EncryptedBody(val body: String, val nonce: String?, val encrypted: Boolean)

    suspend fun encrypt(
        plaintext: String,
        conversationId: String,
        userId: String,
        participantUserIds: List<String> = emptyList(),
        conversationEncryptionEnabled: Boolean = true
    ): EncryptedBody {
        val key = keys.ensureReady(conversationId, userId, participantUserIds, conversationEncryptionEnabled)
            ?: return EncryptedBody(plaintext, null, false) // no key: send as plaintext
        /**
         * A new random nonce for every message; it is sent with the body so the receiver can open
         * it.
         */
        val nonce = NaCl.randomBytes(NaCl.SECRET_BOX_NONCE_LENGTH)
        val ciphertext = NaCl.secretBoxSeal(plaintext.toByteArray(StandardCharsets.UTF_8), nonce, key)
        return EncryptedBody(
            body = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            nonce = Base64.encodeToString(nonce, Base64.NO_WRAP),
            encrypted = true
        )
    }

    /** Decrypt a single message and its reply preview. */
    suspend fun decrypt(message: MessageDto, userId: String): MessageDto {
        // Skips key loading when neither the body nor the reply is flagged encrypted.
        if (!message.encrypted && message.replyTo?.encrypted != true) return message
        keys.ensureKeyLoaded(message.conversationId, userId)
        // May be null, in which case every encrypted part becomes the placeholder.
        val key = keys.cachedKey(message.conversationId)
        return message.copy(
            body = decryptBody(message.body, message.nonce, message.encrypted, key),
            replyTo = message.replyTo?.let {
                it.copy(body = decryptBody(it.body, it.nonce, it.encrypted, key))
            }
        )
    }

    /** Decrypt a batch of messages on the default dispatcher. */
    suspend fun decrypt(messages: List<MessageDto>, userId: String): List<MessageDto> =
        withContext(Dispatchers.Default) {
            // Messages are handled one at a time, so output order matches input.
            messages.map { decrypt(it, userId) }
        }

    private fun decryptBody(body: String?, nonce: String?, encrypted: Boolean, key: ByteArray?): String? {
        if (!encrypted || body == null) return body
        return try {
            // The thrown IllegalStateException is caught below, so a missing key or nonce also
            // yields the placeholder.
            if (key == null || nonce == null) error("no key or nonce")
            val ciphertext = Base64.decode(body, Base64.NO_WRAP)
            val nonceBytes = Base64.decode(nonce, Base64.NO_WRAP)
            val plain = NaCl.secretBoxOpen(ciphertext, nonceBytes, key)
            String(plain, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // Any exception from Base64 decoding or opening the box ends here.
            DECRYPTION_FAILURE_PLACEHOLDER
        }
    }

    companion object {
        const val DECRYPTION_FAILURE_PLACEHOLDER = "\uD83D\uDD12 Не удалось расшифровать"
    }
}
