/*
 * Packs the six registration fields, passed through as given without checks here, into one request
 * object and sends it to the register endpoint, returning the auth response.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.network.dto.AuthResponseDto
import com.ixronex.oriko.network.dto.RegisterRequestDto

internal suspend fun Session.registerRequest(
    email: String,
    password: String,
    displayName: String,
    username: String,
    phone: String,
    termsVersion: String,
): AuthResponseDto = authApi.register(
    RegisterRequestDto(
        email = email,
        password = password,
        displayName = displayName,
        username = username,
        phone = phone,
        termsVersion = termsVersion,
    )
)
