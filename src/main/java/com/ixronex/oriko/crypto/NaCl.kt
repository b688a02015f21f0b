/*
 * Wraps libsodium through LazySodium to offer symmetric secret-box and public-key box encryption,
 * key-pair creation and random bytes. Every public call first runs ensureInitialized, which
 * triggers a single lazy sodium_init on first use, then checks key and nonce lengths against the
 * constants before calling the library. Sealing allocates the message size plus a 16-byte MAC, and
 * opening rejects input shorter than the MAC before allocating the remainder. Library failures
 * surface as NaClException subtypes, so callers can tell bad lengths, failed authentication and
 * setup failure apart.
 */
package com.ixronex.oriko.crypto

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid

object NaCl {
    const val SECRET_BOX_NONCE_LENGTH: Int = 24
    const val SECRET_BOX_KEY_LENGTH: Int = 32
    const val BOX_PUBLIC_KEY_LENGTH: Int = 32
    const val BOX_SECRET_KEY_LENGTH: Int = 32
    const val BOX_NONCE_LENGTH: Int = 24

    /**
     * Size of the tag that each sealed ciphertext carries on top of the message bytes; seal and
     * open adjust buffer sizes by it.
     */
    private const val SECRET_BOX_MAC_LENGTH: Int = 16
    private const val BOX_MAC_LENGTH: Int = 16

    /**
     * Created on first access, so the native library is not loaded until a crypto call is made.
     */
    private val lazySodium: LazySodiumAndroid by lazy {
        LazySodiumAndroid(SodiumAndroid())
    }

    /**
     * sodium_init returns 0 on success, 1 if already set up and a negative value on failure, so
     * any non-negative result counts as ready; the lazy result is computed once, so a failure
     * keeps every later call throwing.
     */
    private val initialized: Boolean by lazy {
        lazySodium.sodium.sodium_init() >= 0
    }

    private fun ensureInitialized() {
        if (!initialized) throw NaClException.InitializationFailed
    }

    /**
     * Returns count bytes from libsodium's generator; ensureInitialized runs only for its side
     * effect, and let discards its Unit result.
     */
    fun randomBytes(count: Int): ByteArray =
        ensureInitialized().let { lazySodium.randomBytesBuf(count) }

    fun secretBoxSeal(message: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray {
        ensureInitialized()
        validateKey(key, SECRET_BOX_KEY_LENGTH)
        validateNonce(nonce, SECRET_BOX_NONCE_LENGTH)

        // A 10-byte message gives a 26-byte ciphertext, and an empty message still yields a
        // 16-byte tag.
        val cipher = ByteArray(message.size + SECRET_BOX_MAC_LENGTH)
        val ok = lazySodium.cryptoSecretBoxEasy(
            cipher,
            message,
            message.size.toLong(),
            nonce,
            key
        )
        // lazySodium reports failure as false, which is mapped to EncryptionFailed.
        if (!ok) throw NaClException.EncryptionFailed
        return cipher
    }

    @Throws(
        NaClException.AuthenticationFailed::class,
        NaClException.InvalidKeyLength::class,
        NaClException.InvalidNonceLength::class
    )
    fun secretBoxOpen(cipher: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray {
        ensureInitialized()
        validateKey(key, SECRET_BOX_KEY_LENGTH)
        validateNonce(nonce, SECRET_BOX_NONCE_LENGTH)
        // Anything shorter than a MAC cannot verify, and checking here also keeps the plaintext
        // size below from going negative.
        if (cipher.size < SECRET_BOX_MAC_LENGTH) throw NaClException.AuthenticationFailed

        // For example, 26 ciphertext bytes leave 10 plaintext bytes.
        val plaintext = ByteArray(cipher.size - SECRET_BOX_MAC_LENGTH)
        val ok = lazySodium.cryptoSecretBoxOpenEasy(
            plaintext,
            cipher,
            cipher.size.toLong(),
            nonce,
            key
        )
        // A wrong key, a wrong nonce or altered ciphertext all fail the MAC check and arrive here
        // as the same AuthenticationFailed.
        if (!ok) throw NaClException.AuthenticationFailed
        return plaintext
    }

    /**
     * Draws a fresh random pair into newly allocated 32-byte arrays.
     */
    fun generateBoxKeyPair(): BoxKeyPair {
        ensureInitialized()
        val publicKey = ByteArray(BOX_PUBLIC_KEY_LENGTH)
        val secretKey = ByteArray(BOX_SECRET_KEY_LENGTH)
        val ok = lazySodium.cryptoBoxKeypair(publicKey, secretKey)
        if (!ok) throw NaClException.EncryptionFailed
        return BoxKeyPair(publicKey, secretKey)
    }

    /**
     * The passed secret array is stored in the result as is, so later changes to it show up in the
     * pair.
     */
    fun boxKeyPair(fromSecretKey: ByteArray): BoxKeyPair {
        ensureInitialized()
        validateKey(fromSecretKey, BOX_SECRET_KEY_LENGTH)
        val publicKey = ByteArray(BOX_PUBLIC_KEY_LENGTH)
        // Multiplies the base point by the secret scalar (X25519) to recompute the matching public
        // key; 0 means success.
        val rc = lazySodium.sodium.crypto_scalarmult_base(publicKey, fromSecretKey)
        if (rc != 0) throw NaClException.EncryptionFailed
        return BoxKeyPair(publicKey = publicKey, secretKey = fromSecretKey)
    }

    fun boxSeal(
        message: ByteArray,
        nonce: ByteArray,
        recipientPublicKey: ByteArray,
        senderSecretKey: ByteArray
    ): ByteArray {
        ensureInitialized()
        // Both keys and the nonce are checked before any buffer is allocated, so a bad length
        // throws InvalidKeyLength or InvalidNonceLength instead of a library error.
        validateKey(recipientPublicKey, BOX_PUBLIC_KEY_LENGTH)
        validateKey(senderSecretKey, BOX_SECRET_KEY_LENGTH)
        validateNonce(nonce, BOX_NONCE_LENGTH)

        val cipher = ByteArray(message.size + BOX_MAC_LENGTH)
        val ok = lazySodium.cryptoBoxEasy(
            cipher,
            message,
            message.size.toLong(),
            nonce,
            recipientPublicKey,
            senderSecretKey
        )
        if (!ok) throw NaClException.EncryptionFailed
        return cipher
    }

    @Throws(
        NaClException.AuthenticationFailed::class,
        NaClException.InvalidKeyLength::class,
        NaClException.InvalidNonceLength::class
    )
    fun boxOpen(
        cipher: ByteArray,
        nonce: ByteArray,
        senderPublicKey: ByteArray,
        recipientSecretKey: ByteArray
    ): ByteArray {
        ensureInitialized()
        validateKey(senderPublicKey, BOX_PUBLIC_KEY_LENGTH)
        validateKey(recipientSecretKey, BOX_SECRET_KEY_LENGTH)
        validateNonce(nonce, BOX_NONCE_LENGTH)
        // Same short-input guard as secretBoxOpen; the tag only verifies when the sender's public
        // key and the recipient's secret key pair with those used in boxSeal.
        if (cipher.size < BOX_MAC_LENGTH) throw NaClException.AuthenticationFailed

        val plaintext = ByteArray(cipher.size - BOX_MAC_LENGTH)
        val ok = lazySodium.cryptoBoxOpenEasy(
            plaintext,
            cipher,
            cipher.size.toLong(),
            nonce,
            senderPublicKey,
            recipientSecretKey
        )
        if (!ok) throw NaClException.AuthenticationFailed
        return plaintext
    }

    @Throws(NaClException.InvalidKeyLength::class)
    private fun validateKey(key: ByteArray, expected: Int) {
        // The exception carries both lengths, so a 16-byte key reports "expected key of length 32,
        // got 16".
        if (key.size != expected) throw NaClException.InvalidKeyLength(expected, key.size)
    }

    @Throws(NaClException.InvalidNonceLength::class)
    private fun validateNonce(nonce: ByteArray, expected: Int) {
        if (nonce.size != expected) throw NaClException.InvalidNonceLength(expected, nonce.size)
    }

    /**
     * Sealed, so a when over the subtypes is exhaustive; the parameterless failures are singletons
     * with fixed messages.
     */
    sealed class NaClException(message: String) : Exception(message) {
        data class InvalidKeyLength(val expected: Int, val got: Int)
            : NaClException("expected key of length $expected, got $got")

        data class InvalidNonceLength(val expected: Int, val got: Int)
            : NaClException("expected nonce of length $expected, got $got")

        object AuthenticationFailed : NaClException("authentication failed")
        object EncryptionFailed : NaClException("encryption failed")
        object InitializationFailed : NaClException("libsodium failed to initialize")
    }

    data class BoxKeyPair(
        val publicKey: ByteArray,
        val secretKey: ByteArray
    ) {
        // Keys are compared by content, not by array identity
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BoxKeyPair) return false
            if (!publicKey.contentEquals(other.publicKey)) return false
            if (!secretKey.contentEquals(other.secretKey)) return false
            return true
        }

        /**
         * Combines both content hashes so pairs that are equal by content hash alike, matching
         * equals.
         */
        override fun hashCode(): Int =
            publicKey.contentHashCode() * 31 + secretKey.contentHashCode()
    }
}
