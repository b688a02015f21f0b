package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.BlockUserRequestDto
import com.ixronex.oriko.network.dto.BlockedUsersPageDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** User blocking. */
interface BlockApi {
    /** Block [userId]. */
    @POST("users/{userId}/block")
    suspend fun block(@Path("userId") userId: String, @Body body: BlockUserRequestDto)

    /** Unblock [userId]. */
    @DELETE("users/{userId}/block")
    suspend fun unblock(@Path("userId") userId: String)

    /** Users the caller has blocked, one page at a time. */
    @GET("users/blocked")
    suspend fun blocked(
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
    ): BlockedUsersPageDto
}
