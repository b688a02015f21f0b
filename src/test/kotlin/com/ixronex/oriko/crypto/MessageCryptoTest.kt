/*
 * Covers the NaCl primitives directly, then MessageCrypto over a ConversationKeyStore seeded in
 * SecureStore. The first test checks that secret-box and box sealing round-trip, and that they
 * fail with typed exceptions on wrong keys, short input and bad lengths. The second checks that a
 * message sealed under a conversation key opens for a holder of that key. For a holder of a
 * different key it must yield the failure placeholder.
 */
package com.ixronex.oriko.crypto

import android.util.Base64
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.storage.SecureStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageCryptoTest {
    @Test
    fun secretBoxAndBoxOpenOnlyWithTheRightKeys() {
        val key = NaCl.randomBytes(32)
        val nonce = NaCl.randomBytes(24)
        val sealed = NaCl.secretBoxSeal("hello".toByteArray(), nonce, key)
        // Sealed output is the plaintext plus a 16-byte tag: "hello" is 5 bytes, so 21.
        assertEquals(5 + 16, sealed.size)
        assertEquals("hello", String(NaCl.secretBoxOpen(sealed, nonce, key)))
        assertThrows(NaCl.NaClException.AuthenticationFailed::class.java) { NaCl.secretBoxOpen(sealed, nonce, NaCl.randomBytes(32)) }
        // 15 bytes is shorter than the 16-byte tag, so this input must fail as
        // AuthenticationFailed rather than with any other error.
        assertThrows(NaCl.NaClException.AuthenticationFailed::class.java) { NaCl.secretBoxOpen(ByteArray(15), nonce, key) }
        // Keys must be 32 bytes and nonces 24 bytes; 31 and 12 are rejected with their own
        // exception types.
        assertThrows(NaCl.NaClException.InvalidKeyLength::class.java) { NaCl.secretBoxSeal(ByteArray(1), nonce, ByteArray(31)) }
        assertThrows(NaCl.NaClException.InvalidNonceLength::class.java) { NaCl.secretBoxSeal(ByteArray(1), ByteArray(12), key) }

        val alice = NaCl.generateBoxKeyPair()
        val bob = NaCl.generateBoxKeyPair()
        // Deriving a pair from the secret key must give back the same pair. copyOf passes a
        // separate array, so alice's own secret stays untouched for the comparison.
        assertEquals(alice, NaCl.boxKeyPair(alice.secretKey.copyOf()))
        // Alice seals to Bob using his public key and her secret key; Bob opens it using her
        // public key and his secret key.
        val boxed = NaCl.boxSeal(key, nonce, bob.publicKey, alice.secretKey)
        assertArrayEquals(key, NaCl.boxOpen(boxed, nonce, alice.publicKey, bob.secretKey))
        assertThrows(NaCl.NaClException.AuthenticationFailed::class.java) {
            // A third party's secret key must fail to open the box with AuthenticationFailed.
            NaCl.boxOpen(boxed, nonce, alice.publicKey, NaCl.generateBoxKeyPair().secretKey)
        }
    }

    /** A conversation key as the key store persists it at rest for [userId]. */
    private fun messageCryptoWithKey(userId: String, conversationId: String, key: ByteArray): MessageCrypto {
        // Stores a JSON object mapping the conversation id to the key in base64. NO_WRAP keeps
        // line breaks out of the JSON string.
        SecureStore.setString(
            SecureStore.Key.conversationKeys(userId),
            """{"$conversationId":"${Base64.encodeToString(key, Base64.NO_WRAP)}"}""",
        )
        // Each call builds its own IdentityKeyStore and ConversationKeyStore, so the sender and
        // the stranger never share store instances.
        val identity = IdentityKeyStore(ServiceLocator.usersApi)
        return MessageCrypto(ConversationKeyStore(ServiceLocator.cryptoApi, ServiceLocator.usersApi, identity))
    }

    @Test
    fun messagesOpenWithTheConversationKeyAndDegradeWithAnother() = runBlocking {
        val sender = messageCryptoWithKey("u-sender", "c-crypto", NaCl.randomBytes(32))
        val sealed = sender.encrypt("привет", "c-crypto", "u-sender")
        assertTrue(sealed.encrypted)
        // The flag must be set and the sealed body must differ from the plaintext.
        assertNotEquals("привет", sealed.body)
        val message = MessageDto(
            id = "m1", conversationId = "c-crypto", senderId = "u-sender", body = sealed.body,
            nonce = sealed.nonce, encrypted = true, createdAt = "2026-01-01T00:00:00Z",
        )
        // Non-ASCII text must survive the round trip unchanged.
        assertEquals("привет", sender.decrypt(message, "u-sender").body)

        val stranger = messageCryptoWithKey("u-stranger", "c-crypto", NaCl.randomBytes(32))
        // A different key for the same conversation id must not throw; decrypt returns the
        // placeholder body instead.
        assertEquals(MessageCrypto.DECRYPTION_FAILURE_PLACEHOLDER, stranger.decrypt(message, "u-stranger").body)
    }
}
