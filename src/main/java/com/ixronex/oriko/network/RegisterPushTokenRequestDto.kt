/*
 * Serializable request body that pairs a push token with a platform string.
 */
package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

@Serializable
data class RegisterPushTokenRequestDto(
    val pushToken: String,
    val platform: String,
)
