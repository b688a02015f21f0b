/*
 * Serializable request body holding a group conversation name and its participants' user IDs.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupConversationRequestDto(
    val name: String,
    val participantUserIds: List<String>
)
