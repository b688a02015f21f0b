/*
 * Declares Retrofit endpoints to list invitations and to accept, decline or revoke one by id. The
 * three actions return nothing, so only a failure status, thrown as an exception, reaches the
 * caller.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.ProfileInvitationsDto
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface InvitationsApi {
    @GET("invitations")
    suspend fun list(): ProfileInvitationsDto

    @POST("invitations/{id}/accept")
    suspend fun accept(@Path("id") id: String)

    @POST("invitations/{id}/decline")
    suspend fun decline(@Path("id") id: String)

    @DELETE("invitations/{id}")
    suspend fun revoke(@Path("id") id: String)
}
