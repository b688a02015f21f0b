package com.ixronex.oriko.crypto

import android.util.Base64
import com.ixronex.oriko.network.CryptoApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.UploadKeyBackupRequestDto

/**
 * Key-recovery logic: creating / restoring an encrypted backup of
 * the device's secret key and reconciling it with the server.
 */
class IdentityBootstrap(
    private val cryptoApi: CryptoApi,
    private val identity: IdentityKeyStore,
    private val conversationKeys: ConversationKeyStore,
) {
    enum class RestoreResult { RESTORED, NO_BACKUP, WRONG_PASSWORD }

    suspend fun createBackup(password: String, secretKey: ByteArray) {
        // A fresh salt per backup gives a different derived key even for the same password.
        val salt = NaCl.randomBytes(SALT_LENGTH)
        val key = Pbkdf2.deriveKey(password, salt, ITERATIONS, NaCl.SECRET_BOX_KEY_LENGTH)
        // NaCl secretbox takes a 24-byte nonce and a 32-byte key.
        val nonce = NaCl.randomBytes(NaCl.SECRET_BOX_NONCE_LENGTH)
        val encrypted = NaCl.secretBoxSeal(secretKey, nonce, key)
        apiCall {
            cryptoApi.uploadKeyBackup(
                UploadKeyBackupRequestDto(
                    salt = salt.toBase64(),
                    iterations = ITERATIONS,
                    nonce = nonce.toBase64(),
                    encryptedSecretKey = encrypted.toBase64(),
                )
            )
        }
    }

    suspend fun restoreBackup(userId: String, password: String): RestoreResult {
        val backup = apiCall { cryptoApi.keyBackup() }.backup ?: return RestoreResult.NO_BACKUP
        val salt = backup.salt.fromBase64()
        val nonce = backup.nonce.fromBase64()
        val encrypted = backup.encryptedSecretKey.fromBase64()
        // The iteration count is read from the backup, not ITERATIONS, so a backup stored with
        // another count still opens.
        val key = Pbkdf2.deriveKey(password, salt, backup.iterations, NaCl.SECRET_BOX_KEY_LENGTH)
        val secretKey = try {
            // Any failure, including a corrupted or altered backup, is reported as WRONG_PASSWORD.
            NaCl.secretBoxOpen(encrypted, nonce, key) // throws on wrong password
        } catch (_: Exception) {
            return RestoreResult.WRONG_PASSWORD
        }
        val pair = NaCl.boxKeyPair(secretKey)
        // Per-friend keys derived from the previous key pair no longer apply to the restored one.
        conversationKeys.clearAll(userId)
        identity.seed(pair, userId)
        return RestoreResult.RESTORED
    }

    /**
     * Reconciles the local identity key with the server's: when the server has a key and
     * the local one is missing or differs, restore from the password backup; otherwise
     * make sure our key is uploaded and a backup exists. All steps are best effort.
     */
    suspend fun bootstrap(userId: String, serverPublicKey: String?, password: String) {
        // A failure reading the local key counts as no local key.
        val localPublic = runCatching { identity.publicKeyBase64(userId) }.getOrNull()
        val hasLocal = localPublic != null
        // A mismatch needs both keys. A missing server key is never a mismatch.
        val mismatch = serverPublicKey != null && localPublic != null && localPublic != serverPublicKey

        // Restore only when the server already holds a key. Otherwise a new local key would
        // replace it.
        if ((!hasLocal || mismatch) && serverPublicKey != null) {
            // An exception during restore counts as NO_BACKUP.
            val restored = runCatching { restoreBackup(userId, password) }
                .getOrDefault(RestoreResult.NO_BACKUP)
            if (restored == RestoreResult.RESTORED) {
                runCatching { identity.uploadRestoredPublicKey(userId) }
            }
            // Without a successful restore the server key is left untouched.
            return
        }

        // Local key matches the server's, or the server has none yet — ensure upload + backup.
        val pair = runCatching { identity.getOrCreateKeyPair(userId) }.getOrNull() ?: return
        // This path re-uploads a backup on every bootstrap, each time with a fresh salt and nonce.
        runCatching { identity.ensurePublicKeyUploaded(userId, serverPublicKey) }
        // Best effort: create an initial backup so a later restore has something to read.
        runCatching { createBackup(password, pair.secretKey) }
    }

    companion object {
        const val ITERATIONS = 100_000
        const val SALT_LENGTH = 16

        /**
         * 12-character one-time Recovery Code from an unambiguous alphabet,
         * grouped in fours with dashes.
         */
        fun generateRecoveryCode(): String {
            val entropy = NaCl.randomBytes(12)
            val alphabet = RECOVERY_CODE_ALPHABET
            // Masking with 0xFF maps a signed byte to 0..255 before the modulo. The alphabet has
            // 31 characters, so 255 % 31 = 8 picks 'A'. Since 256 = 8·31 + 8, the first eight
            // characters come up 9 times in 256 and the rest 8 times.
            val chars = entropy.map { alphabet[(it.toInt() and 0xFF) % alphabet.size] }
            // Twelve characters in groups of four give the form "XXXX-XXXX-XXXX".
            return chars.chunked(4).joinToString("-") { it.joinToString("") }
        }

        /**
         * Dashes, spaces and case are dropped, so "abcd-efgh-jkmn" and "ABCDEFGHJKMN" derive the
         * same key as the generated code.
         */
        private fun normalizeRecoveryCode(code: String): String =
            code.uppercase().filter { it.isLetter() || it.isDigit() }

        private val RECOVERY_CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ".toCharArray()

    }

    /** True when the server already has a Recovery-Code backup stored. */
    suspend fun hasRecoveryBackup(): Boolean =
        apiCall { cryptoApi.keyBackup() }.backup?.recoverySalt != null

    suspend fun createRecoveryBackup(recoveryCode: String, secretKey: ByteArray) {
        val salt = NaCl.randomBytes(SALT_LENGTH)
        val key = Pbkdf2.deriveKey(normalizeRecoveryCode(recoveryCode), salt, ITERATIONS, NaCl.SECRET_BOX_KEY_LENGTH)
        val nonce = NaCl.randomBytes(NaCl.SECRET_BOX_NONCE_LENGTH)
        val encrypted = NaCl.secretBoxSeal(secretKey, nonce, key)
        apiCall {
            cryptoApi.uploadKeyBackup(
                UploadKeyBackupRequestDto(
                    recoverySalt = salt.toBase64(),
                    recoveryIterations = ITERATIONS,
                    recoveryNonce = nonce.toBase64(),
                    recoveryEncryptedSecretKey = encrypted.toBase64(),
                )
            )
        }
    }

    suspend fun restoreFromRecoveryCode(userId: String, recoveryCode: String): RestoreResult {
        val backup = apiCall { cryptoApi.keyBackup() }.backup ?: return RestoreResult.NO_BACKUP
        // Any missing recovery field means there is no usable recovery backup.
        val recoverySalt = backup.recoverySalt ?: return RestoreResult.NO_BACKUP
        val recoveryIterations = backup.recoveryIterations ?: return RestoreResult.NO_BACKUP
        val recoveryNonce = backup.recoveryNonce ?: return RestoreResult.NO_BACKUP
        val recoveryEncryptedSecretKey = backup.recoveryEncryptedSecretKey ?: return RestoreResult.NO_BACKUP
        val salt = recoverySalt.fromBase64()
        val nonce = recoveryNonce.fromBase64()
        val encrypted = recoveryEncryptedSecretKey.fromBase64()
        val key = Pbkdf2.deriveKey(normalizeRecoveryCode(recoveryCode), salt, recoveryIterations, NaCl.SECRET_BOX_KEY_LENGTH)
        val secretKey = try { NaCl.secretBoxOpen(encrypted, nonce, key) }
            catch (_: Exception) { return RestoreResult.WRONG_PASSWORD }
        val pair = NaCl.boxKeyPair(secretKey)
        // Same as restoreBackup(): drop per-friend keys derived from the previous key pair.
        conversationKeys.clearAll(userId)
        identity.seed(pair, userId)
        return RestoreResult.RESTORED
    }
}

/** Base64 without line wraps. */
internal fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * Decodes with the same NO_WRAP flag toBase64 encodes with.
 */
internal fun String.fromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
