package com.ixronex.oriko.realtime

/**
 * Refreshes the token the client is connected with and reconnects; does nothing if the refresh
 * fails or yields no tokens.
 */
internal suspend fun refreshTokenAndReconnect(client: SocketClient) {
    val expiredToken = client.connectedToken
    runCatching {
        client.tokenStore.refresh(expiredToken)
    }.getOrNull() ?: return
    // Reached only when refresh returned non-null without throwing; the client then reconnects
    // from scratch.
    client.disconnect()
    client.connect()
}
