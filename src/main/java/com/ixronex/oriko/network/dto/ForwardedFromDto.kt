/*
 * Serializable sender id and display name, both required during deserialization.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ForwardedFromDto(
    val senderId: String,
    val senderDisplayName: String
)
