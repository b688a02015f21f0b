package com.ixronex.oriko.network

/** Compile-time backend endpoints. */
object AppConfig {
    /** Server root. */
    val apiBaseUrl: String = "https://api.app.example"

    /** Path prefix for REST requests. */
    val apiPrefix: String = "/api/v1"

    /** Socket server URL. */
    val socketUrl: String = "https://api.app.example"
}
