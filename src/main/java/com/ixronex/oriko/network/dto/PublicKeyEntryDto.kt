package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * One user's key entry; userId has no default, so decoding fails without it.
 */
@Serializable
data class PublicKeyEntryDto(
    val userId: String,
    // Optional; null when absent.
    val publicKey: String? = null,
)
