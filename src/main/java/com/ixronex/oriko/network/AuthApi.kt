/*
 * Declares the Retrofit endpoints for registering, logging in, logging out, changing a password
 * and a two-step password reset. The paths have no leading slash, so Retrofit resolves them
 * relative to its base URL.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.AuthResponseDto
import com.ixronex.oriko.network.dto.ChangePasswordRequestDto
import com.ixronex.oriko.network.dto.ConfirmPasswordResetRequestDto
import com.ixronex.oriko.network.dto.LoginRequestDto
import com.ixronex.oriko.network.dto.RegisterRequestDto
import com.ixronex.oriko.network.dto.RequestPasswordResetDto
import retrofit2.http.Body
import retrofit2.http.PATCH
import retrofit2.http.POST

interface AuthApi {

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequestDto): AuthResponseDto

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequestDto): AuthResponseDto

    /**
     * The return type is Unit, so any response body is discarded.
     */
    @POST("auth/logout")
    suspend fun logout()

    @PATCH("auth/password")
    suspend fun changePassword(@Body body: ChangePasswordRequestDto)

    @POST("auth/password-reset/request")
    suspend fun requestPasswordReset(@Body body: RequestPasswordResetDto)

    /**
     * Like register and login, a confirmed reset returns an AuthResponseDto.
     */
    @POST("auth/password-reset/confirm")
    suspend fun confirmPasswordReset(@Body body: ConfirmPasswordResetRequestDto): AuthResponseDto
}
