package com.ixronex.oriko.network

/**
 * Compile-time backend endpoints. The system property `oriko.server` (for example
 * `http://127.0.0.1:8787`) points both the REST root and the socket at another server.
 */
object AppConfig {
    private val server: String? = System.getProperty("oriko.server")

    /** Server root. */
    val apiBaseUrl: String = server ?: "https://api.app.example"

    /** Path prefix for REST requests. */
    val apiPrefix: String = "/api/v1"

    /** Socket server URL. */
    val socketUrl: String = server ?: "https://api.app.example"
}
