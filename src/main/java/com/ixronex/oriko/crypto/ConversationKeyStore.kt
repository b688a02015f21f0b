/*
 * Provides the symmetric key for each conversation and distributes it to members as NaCl box
 * envelopes sealed with this user's identity key pair. Reads go through ensureKeyLoaded, which
 * fills the in-memory cache from SecureStore or by opening this user's server envelope.
 * ensureReady builds the roster, loads the key, and either creates a new one through establish or
 * reseals the existing one once per session. One mutex guards the three in-memory collections,
 * while network calls run outside it. addMember seals the held key for a single new member and
 * adds that member to the remembered roster.
 */
package com.ixronex.oriko.crypto

import android.util.Base64
import com.ixronex.oriko.network.CryptoApi
import com.ixronex.oriko.network.UsersApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.KeyEnvelopeInputDto
import com.ixronex.oriko.network.dto.UploadKeyEnvelopesRequestDto
import com.ixronex.oriko.storage.SecureStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Owns per-conversation symmetric keys. Keys are cached in memory, persisted per user in
 * [SecureStore], and shared with conversation members as NaCl box envelopes uploaded to the server.
 *
 * Lookup order: in-memory cache, then the persisted copy, then this user's envelope on the server.
 */
class ConversationKeyStore(
    private val cryptoApi: CryptoApi,
    private val usersApi: UsersApi,
    private val identity: IdentityKeyStore,
) {
    /**
     * Guards cache, knownParticipants and resharedThisSession; persist expects its caller to
     * already hold this lock.
     */
    private val mutex = Mutex()
    private val cache = mutableMapOf<String, ByteArray>()
    /**
     * Remembered roster per conversation id, merged into the member list by ensureReady and
     * addMember.
     */
    private val knownParticipants = mutableMapOf<String, Set<String>>()

    // Conversations whose current key we've already (re)sealed to their full roster this session.
    // Lets reconcile-on-open reshare at most once per conversation per process.
    private val resharedThisSession = mutableSetOf<String>()

    private val keysJson = Json { ignoreUnknownKeys = true }

    /** Raw cached key, no network/identity needed. */
    suspend fun cachedKey(conversationId: String): ByteArray? =
        mutex.withLock { cache[conversationId] }

    /** Remember who is in the conversation. Used when resharing the key. */
    suspend fun rememberParticipants(conversationId: String, userIds: List<String>) {
        // Blank ids are dropped. A list that is empty after filtering leaves the old roster as it
        // was, while a non-empty one replaces it rather than merging, so callers merge first.
        val ids = userIds.filter { it.isNotEmpty() }.toSet()
        if (ids.isNotEmpty()) mutex.withLock { knownParticipants[conversationId] = ids }
    }

    // ---- At-rest persistence (whole map, single blob per user) ----

    private fun persistedKeys(userId: String): Map<String, String> {
        // The blob is keyed by user id, so keys of different users on one device stay apart. A
        // blob that fails to parse counts as empty, and the next persist then writes a map holding
        // only the new entry.
        val raw = SecureStore.getString(SecureStore.Key.conversationKeys(userId))
        return raw?.let {
            runCatching { keysJson.decodeFromString<MutableMap<String, String>>(it) }.getOrNull()
        } ?: emptyMap()
    }

    /**
     * Reads the whole map, sets one entry and writes the whole map back as Base64 strings. The
     * cache is updated first.
     */
    private fun persist(key: ByteArray, conversationId: String, userId: String) {
        cache[conversationId] = key
        val all = persistedKeys(userId).toMutableMap()
        all[conversationId] = Base64.encodeToString(key, Base64.NO_WRAP)
        SecureStore.setString(
            SecureStore.Key.conversationKeys(userId),
            keysJson.encodeToString<Map<String, String>>(all),
        )
    }

    /** Drop all cached keys and this user's persisted keys. */
    fun clearAll(userId: String) {
        cache.clear()
        knownParticipants.clear()
        resharedThisSession.clear()
        SecureStore.remove(SecureStore.Key.conversationKeys(userId))
    }

    /**
     * A persisted entry whose Base64 fails to decode is skipped and the lookup falls through to
     * the server.
     */
    suspend fun ensureKeyLoaded(conversationId: String, userId: String): ByteArray? {
        mutex.withLock { cache[conversationId] }?.let { return it }
        persistedKeys(userId)[conversationId]?.let { b64 ->
            runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull()?.let { key ->
                mutex.withLock { cache[conversationId] = key }
                return key
            }
        }
        return openServerEnvelope(conversationId, userId)
    }

    private suspend fun openServerEnvelope(conversationId: String, userId: String): ByteArray? {
        // Without an existing identity key pair, no envelope can be opened, so this returns null
        // before any network call.
        val myKeyPair = runCatching { identity.existingKeyPair(userId) }.getOrNull() ?: return null
        return try {
            val envelope = apiCall { cryptoApi.myKeyEnvelope(conversationId) }.envelope ?: return null
            val key = NaCl.boxOpen(
                Base64.decode(envelope.encryptedKey, Base64.NO_WRAP),
                Base64.decode(envelope.nonce, Base64.NO_WRAP),
                Base64.decode(envelope.senderPublicKey, Base64.NO_WRAP),
                myKeyPair.secretKey,
            )
            mutex.withLock { persist(key, conversationId, userId) }
            key
        } catch (e: Exception) {
            // Network errors, bad Base64 and a failed box open all end here. In each case nothing
            // is cached or persisted.
            null
        }
    }

    // ---- Establishment ----

    /**
     * Load the key for [conversationId] and, once per session when a roster is known, reseal it to
     * every current member so that members who joined after the key was shared can still decrypt.
     * Returns null if no key can be obtained or established.
     */
    suspend fun ensureReady(
        conversationId: String,
        userId: String,
        participantUserIds: List<String> = emptyList(),
        /** When true, a missing key is never established here. When false, a new key is established
         *  only if the server holds no envelope for this user. */
        conversationEncryptionEnabled: Boolean = true,
    ): ByteArray? {
        // Example: participants [a, b], remembered {b, c} and user a give members [a, b, c]. The
        // list is never empty unless the user id is blank.
        var members =
            ((participantUserIds + (mutex.withLock { knownParticipants[conversationId] } ?: emptySet())) +
                userId)
                .filter { it.isNotEmpty() }
                .toSet()
                .toList()
        rememberParticipants(conversationId, members)

        val existing = ensureKeyLoaded(conversationId, userId)
        if (existing == null) {
            // With encryption enabled, a missing key is reported as null and no key is created.
            if (conversationEncryptionEnabled) return null
            val serverEnvelope = try {
                apiCall { cryptoApi.myKeyEnvelope(conversationId) }.envelope
            } catch (e: Exception) {
                return null
            }
            // An envelope exists but could not be opened, so a new key is not established.
            if (serverEnvelope != null) return null
            if (members.isEmpty()) return null
            return runCatching { establish(conversationId, userId, members) }.getOrNull()
        }
        // Reshare (a network pass) only on the first open per conversation this session; later calls
        // just hand back the already-held key.
        val alreadyReshared = mutex.withLock { conversationId in resharedThisSession }
        if (alreadyReshared || members.isEmpty()) return existing
        // Failures are swallowed, and the flag below is still set, so a failed reshare is not
        // retried this session.
        runCatching { reshare(existing, conversationId, userId, members) } // best-effort
        mutex.withLock { resharedThisSession.add(conversationId) }
        return existing
    }

    suspend fun establish(
        conversationId: String,
        userId: String,
        participantUserIds: List<String>,
    ): ByteArray? {
        // Everyone must have public keys; otherwise bail.
        val fetched = apiCall { usersApi.publicKeys(participantUserIds.joinToString(",")) }
        // Creating a key requires one entry with a published key for every listed participant.
        // Example: three ids but two returned entries gives null before any key is generated or
        // uploaded. Duplicate ids also fail this check, which is why ensureReady deduplicates
        // first.
        if (fetched.publicKeys.size != participantUserIds.size ||
            fetched.publicKeys.any { it.publicKey == null }
        ) return null

        val myKeyPair = identity.getOrCreateKeyPair(userId)
        // Fresh random key. Exceptions from the lookup or upload propagate to the caller, and
        // ensureReady wraps them in runCatching.
        val conversationKey = NaCl.randomBytes(NaCl.SECRET_BOX_KEY_LENGTH)
        val envelopes = fetched.publicKeys.mapNotNull { entry ->
            entry.publicKey?.let { wrap(conversationKey, it, entry.userId, myKeyPair) }
        }
        // The upload happens before persisting, so a failed upload leaves no local key behind.
        apiCall { cryptoApi.uploadKeyEnvelopes(conversationId, UploadKeyEnvelopesRequestDto(envelopes)) }

        mutex.withLock {
            persist(conversationKey, conversationId, userId)
            // Marking the conversation as resharing done stops ensureReady from resealing a key
            // that every participant just received.
            resharedThisSession.add(conversationId)
        }
        rememberParticipants(conversationId, participantUserIds)
        return conversationKey
    }

    suspend fun addMember(conversationId: String, userId: String, newMemberUserId: String): Boolean {
        val key = ensureKeyLoaded(conversationId, userId) ?: return false
        return try {
            // Only the first returned entry is used. A missing entry or missing public key returns
            // false without uploading anything.
            val entry = apiCall { usersApi.publicKeys(newMemberUserId) }.publicKeys.firstOrNull()
                ?: return false
            val newMemberPublicKey = entry.publicKey ?: return false
            val myKeyPair = identity.getOrCreateKeyPair(userId)
            val envelope = wrap(key, newMemberPublicKey, newMemberUserId, myKeyPair)
            apiCall { cryptoApi.uploadKeyEnvelopes(conversationId, UploadKeyEnvelopesRequestDto(listOf(envelope))) }
            // Merges the remembered roster with the new member and this user, so the next reshare
            // includes the new member.
            val members = ((mutex.withLock { knownParticipants[conversationId] } ?: emptySet()) +
                newMemberUserId + userId).toList()
            rememberParticipants(conversationId, members)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Re-seal [key] to every member of [memberIds] that has published a key. */
    private suspend fun reshare(
        key: ByteArray,
        conversationId: String,
        userId: String,
        memberIds: List<String>,
    ) {
        // The member ids are deduplicated before the lookup. Members without a published key are
        // skipped rather than failing the whole pass.
        val fetched = apiCall { usersApi.publicKeys(memberIds.toSet().joinToString(",")) }
        val withKeys = fetched.publicKeys.filter { it.publicKey != null }
        if (withKeys.isEmpty()) return
        val myKeyPair = identity.getOrCreateKeyPair(userId)
        val envelopes = withKeys.mapNotNull { entry -> entry.publicKey?.let { wrap(key, it, entry.userId, myKeyPair) } }
        apiCall { cryptoApi.uploadKeyEnvelopes(conversationId, UploadKeyEnvelopesRequestDto(envelopes)) }
    }

    private fun wrap(
        conversationKey: ByteArray,
        recipientPublicKeyBase64: String,
        userId: String,
        myKeyPair: NaCl.BoxKeyPair,
    ): KeyEnvelopeInputDto {
        val recipientPublicKey = Base64.decode(recipientPublicKeyBase64, Base64.NO_WRAP)
        // Every envelope gets its own random nonce, even when the same key is sealed to many
        // members.
        val nonce = NaCl.randomBytes(NaCl.BOX_NONCE_LENGTH)
        val ciphertext = NaCl.boxSeal(conversationKey, nonce, recipientPublicKey, myKeyPair.secretKey)
        // The sender's public key travels with the envelope because openServerEnvelope passes it
        // to boxOpen together with the recipient's secret key.
        return KeyEnvelopeInputDto(
            userId,
            Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            Base64.encodeToString(nonce, Base64.NO_WRAP),
            Base64.encodeToString(myKeyPair.publicKey, Base64.NO_WRAP),
        )
    }
}
