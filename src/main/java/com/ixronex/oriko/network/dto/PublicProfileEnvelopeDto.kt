/*
 * Serializable wrapper that nests one PublicProfileDto under the profile property, which decoding
 * requires.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PublicProfileEnvelopeDto(
    val profile: PublicProfileDto,
)
