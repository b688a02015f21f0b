/*
 * Holds a serializable key backup: salt, iteration count, nonce and encrypted secret key.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * The four recovery fields default to null, so a payload may omit them.
 */
@Serializable
data class KeyBackupDto(
    val salt: String,
    val iterations: Int,
    val nonce: String,
    val encryptedSecretKey: String,
    val recoverySalt: String? = null,
    val recoveryIterations: Int? = null,
    val recoveryNonce: String? = null,
    val recoveryEncryptedSecretKey: String? = null,
)
