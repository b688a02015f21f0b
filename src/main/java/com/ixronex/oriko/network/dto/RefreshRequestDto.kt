/*
 * Serializable payload holding one refresh token string, encoded under the refreshToken property
 * name.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequestDto(
    val refreshToken: String,
)
