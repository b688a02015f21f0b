/*
 * Declares a Retrofit service that trades a refresh request body for new tokens through one
 * suspending POST call.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.RefreshRequestDto
import com.ixronex.oriko.network.dto.RefreshResponseDto
import retrofit2.http.Body
import retrofit2.http.POST

/** Обновление токенов: `POST /auth/refresh`. */
interface RefreshApi {
    /**
     * A relative path, so Retrofit resolves it against the configured base URL.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequestDto): RefreshResponseDto
}
