package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

/** Request body carrying a reaction [emoji]. */
@Serializable
data class ReactionRequestDto(val emoji: String)
