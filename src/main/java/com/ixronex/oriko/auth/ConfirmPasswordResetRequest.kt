/*
 * Sends the reset token and new password to the password-reset confirmation endpoint and returns
 * the server's auth response unchanged.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.network.dto.AuthResponseDto
import com.ixronex.oriko.network.dto.ConfirmPasswordResetRequestDto

internal suspend fun Session.confirmPasswordResetRequest(
    token: String,
    newPassword: String,
): AuthResponseDto = authApi.confirmPasswordReset(
    ConfirmPasswordResetRequestDto(
        token = token,
        newPassword = newPassword,
    )
)
