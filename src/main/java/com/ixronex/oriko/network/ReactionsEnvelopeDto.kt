package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.MessageReactionDto
import kotlinx.serialization.Serializable

/**
 * Реакции, завёрнутые в объект, а не голым массивом:
 * `{ "reactions": [MessageReactionDto] }`.
 */
@Serializable
data class ReactionsEnvelopeDto(
    val reactions: List<MessageReactionDto>,
)
