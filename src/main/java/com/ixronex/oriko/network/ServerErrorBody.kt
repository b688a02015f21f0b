package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

/**
 * Тело ошибки бэкенда — `{ "message": ..., "error": ... }`, оба поля необязательны.
 */
@Serializable
internal data class ServerErrorBody(
    val message: String? = null,
    val error: String? = null,
)
