/*
 * Serializable payload with one optional reason, null unless supplied.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlockUserRequestDto(
    val reason: String? = null,
)
