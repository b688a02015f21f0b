/*
 * Serializable pairing of a reacting user's id with one emoji string.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionDto(
    val userId: String,
    val emoji: String
)
