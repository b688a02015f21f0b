/*
 * Shared Json settings: unknown keys are skipped and null properties are left out when encoding.
 */
package com.ixronex.oriko.network

import kotlinx.serialization.json.Json

object JsonConfig {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
