/*
 * Holds two parallel sets of salt, iteration count, nonce and encrypted key strings, the second
 * prefixed recovery, for serialization as a request body.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any subset can be built; whether those defaults are encoded
 * depends on the Json configuration used.
 */
@Serializable
data class UploadKeyBackupRequestDto(
    val salt: String? = null,
    val iterations: Int? = null,
    val nonce: String? = null,
    val encryptedSecretKey: String? = null,
    val recoverySalt: String? = null,
    val recoveryIterations: Int? = null,
    val recoveryNonce: String? = null,
    val recoveryEncryptedSecretKey: String? = null,
)
