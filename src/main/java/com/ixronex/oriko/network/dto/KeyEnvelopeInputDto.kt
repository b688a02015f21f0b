/*
 * Serializable record tying a userId to its encryptedKey, nonce and senderPublicKey strings.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class KeyEnvelopeInputDto(
    val userId: String,
    val encryptedKey: String,
    val nonce: String,
    val senderPublicKey: String,
)
