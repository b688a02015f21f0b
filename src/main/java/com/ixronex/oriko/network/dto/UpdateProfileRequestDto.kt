/*
 * Serializable request body for a profile update whose fields all default to null, so a caller can
 * set any subset of them.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequestDto(
    val displayName: String? = null,
    val username: String? = null,
    val publicKey: String? = null,
    val forcePublicKeyRestore: Boolean? = null,
    val avatarUrl: String? = null,
    val messagePrivacy: MessagePrivacy? = null,
)
