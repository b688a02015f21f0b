/*
 * Serializable request body naming one participant user, with an optional list of contact phones
 * that defaults to null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateConversationRequestDto(
    val participantUserId: String,
    val contactPhones: List<String>? = null
)
