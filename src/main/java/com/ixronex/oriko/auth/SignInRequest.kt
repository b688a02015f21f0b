/*
 * Passes email and password to the auth API login, returning its response as is.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.network.dto.AuthResponseDto
import com.ixronex.oriko.network.dto.LoginRequestDto

internal suspend fun Session.fetchSignInResponse(email: String, password: String): AuthResponseDto =
    authApi.login(LoginRequestDto(email, password))
