package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.RefreshRequestDto
import com.ixronex.oriko.network.dto.RefreshResponseDto

/** Обновление токенов: `POST /auth/refresh`. */
interface RefreshApi {
    /**
     * No leading slash, so the path resolves against the base URL's own path.
     */
    @retrofit2.http.POST("auth/refresh")
    suspend fun refresh(@retrofit2.http.Body body: RefreshRequestDto): RefreshResponseDto
}
