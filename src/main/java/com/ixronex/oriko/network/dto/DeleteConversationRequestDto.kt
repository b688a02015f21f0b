/*
 * Serializable request body carrying only the required forEveryone flag for deleting a
 * conversation.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeleteConversationRequestDto(
    val forEveryone: Boolean
)
