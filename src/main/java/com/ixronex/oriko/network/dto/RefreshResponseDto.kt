/*
 * Serializable pair of access and refresh token strings, both required when decoding since neither
 * has a default.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponseDto(
    val accessToken: String,
    val refreshToken: String,
)
