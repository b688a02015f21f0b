/*
 * Declares the Retrofit endpoints for user search, public-key and phone lookups, presence, profile
 * edits and account deletion, each a suspend call returning a serializable body.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.PublicKeysResponseDto
import com.ixronex.oriko.network.dto.UpdateProfileRequestDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UsersApi {
    /**
     * Retrofit leaves a null hasPublicProfile out of the query.
     */
    @GET("users/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("hasPublicProfile") hasPublicProfile: Boolean? = null,
    ): UsersListEnvelopeDto

    /**
     * All ids travel as one query string, so the caller joins them first.
     */
    @GET("users/public-keys")
    suspend fun publicKeys(@Query("ids") ids: String): PublicKeysResponseDto

    @POST("users/by-phones")
    suspend fun lookupContacts(@Body body: ContactLookupRequestDto): ContactLookupResponseDto

    @GET("users/{id}/presence")
    suspend fun presence(@Path("id") userId: String): UserPresenceDto

    @PATCH("users/me")
    suspend fun updateProfile(@Body body: UpdateProfileRequestDto): UserEnvelopeDto

    @POST("users/me/deletion-request")
    suspend fun requestAccountDeletion(): UserEnvelopeDto

    /**
     * Undoes the request by sending DELETE to the same path the POST above uses.
     */
    @DELETE("users/me/deletion-request")
    suspend fun cancelAccountDeletion(): UserEnvelopeDto
}
