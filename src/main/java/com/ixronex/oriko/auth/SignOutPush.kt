/*
 * Clears the current push token, swallowing any exception it throws.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.push.clearCurrentToken

internal suspend fun signOutPushToken() {
    runCatching { clearCurrentToken() }
}
