package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

/**
 * Renaming pushToken changes the JSON field name this request sends.
 */
@Serializable
data class ClearPushTokenRequestDto(
    // Push-токен устройства, который нужно удалить.
    val pushToken: String
)
