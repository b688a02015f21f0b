package com.ixronex.oriko.crypto

import android.util.Base64
import com.ixronex.oriko.network.UsersApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.UpdateProfileRequestDto
import com.ixronex.oriko.storage.SecureStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Device-local identity store: holds the box keypair and produces the shareable public key. The
 * secret is kept in [SecureStore]. First use generates and persists it per account; later calls
 * reload the same keypair for that account.
 */
class IdentityKeyStore(private val usersApi: UsersApi) {

    private val mutex = Mutex()
    /**
     * Holds at most one account's keypair, tagged with its userId; a lookup for another user falls
     * through to storage.
     */
    private var cached: Pair<String, NaCl.BoxKeyPair>? = null

    /** Whether this device already holds a keypair for [userId], cached or stored. */
    suspend fun hasLocalKeyPair(userId: String): Boolean = mutex.withLock {
        cached?.first == userId || SecureStore.getString(SecureStore.Key.identitySecret(userId)) != null
    }

    /** Returns the known keypair for [userId] without creating one. */
    suspend fun existingKeyPair(userId: String): NaCl.BoxKeyPair? = mutex.withLock {
        existingKeyPairLocked(userId)
    }

    /**
     * Caller must already hold mutex; Mutex is not reentrant, so going through existingKeyPair
     * here would deadlock.
     */
    private fun existingKeyPairLocked(userId: String): NaCl.BoxKeyPair? {
        cached?.takeIf { it.first == userId }?.let { return it.second }
        val stored = SecureStore.getString(SecureStore.Key.identitySecret(userId)) ?: return null
        // Only the secret is stored, so the keypair is rebuilt from it.
        val keyPair = NaCl.boxKeyPair(Base64.decode(stored, Base64.NO_WRAP))
        cached = userId to keyPair
        return keyPair
    }

    /** Returns the user's keypair, generating and persisting one on first use. */
    suspend fun getOrCreateKeyPair(userId: String): NaCl.BoxKeyPair = mutex.withLock {
        // Lookup, generation and persisting share one lock, so concurrent first calls cannot
        // create two different keypairs.
        existingKeyPairLocked(userId) ?: NaCl.generateBoxKeyPair().also { persistLocked(it, userId) }
    }

    /** Base64 public key for [userId], or null if no keypair exists yet. */
    suspend fun publicKeyBase64(userId: String): String? =
        existingKeyPair(userId)?.publicKey?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /** Stores [keyPair] as the identity for [userId], replacing anything held. */
    suspend fun seed(keyPair: NaCl.BoxKeyPair, userId: String) = mutex.withLock {
        persistLocked(keyPair, userId)
    }

    /**
     * Caller must hold mutex; the cache is updated only after the secure write returns.
     */
    private fun persistLocked(keyPair: NaCl.BoxKeyPair, userId: String) {
        SecureStore.setString(
            SecureStore.Key.identitySecret(userId),
            Base64.encodeToString(keyPair.secretKey, Base64.NO_WRAP),
        )
        cached = userId to keyPair
    }

    /** Drops the cached keypair. */
    fun forgetCache() {
        cached = null
    }

    /**
     * Registers this device's public key on the server if the server has none. No-op once server
     * and local match.
     */
    suspend fun ensurePublicKeyUploaded(userId: String, serverPublicKey: String?) {
        val local = publicKeyBase64(userId) ?: return
        if (local == serverPublicKey) return
        // A server-held key differing from the local one is never overwritten here.
        if (serverPublicKey != null && serverPublicKey != local) return
        // Reached only when the server holds no key at all.
        apiCall { usersApi.updateProfile(UpdateProfileRequestDto(publicKey = local)) }
    }

    /** Uploads the local public key as a forced update, replacing the server-held one. */
    suspend fun uploadRestoredPublicKey(userId: String) {
        val local = publicKeyBase64(userId) ?: return
        // forcePublicKeyRestore lets this replace a server key that ensurePublicKeyUploaded leaves
        // untouched.
        apiCall { usersApi.updateProfile(UpdateProfileRequestDto(publicKey = local, forcePublicKeyRestore = true)) }
    }
}
