/*
 * Serializable response wrapper that carries a list of public key entries.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PublicKeysResponseDto(
    val publicKeys: List<PublicKeyEntryDto>,
)
