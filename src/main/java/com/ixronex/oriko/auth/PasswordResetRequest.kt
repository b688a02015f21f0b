/*
 * Asks the auth API for a password reset, sending only the identifier.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.network.dto.RequestPasswordResetDto

internal suspend fun Session.sendPasswordResetRequest(identifier: String) {
    authApi.requestPasswordReset(RequestPasswordResetDto(identifier))
}
