package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.AcceptMessageRequestResultDto
import com.ixronex.oriko.network.dto.CreateMessageRequestDto
import com.ixronex.oriko.network.dto.MessageRequestEnvelopeDto
import com.ixronex.oriko.network.dto.MessageRequestsPageDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Запросы на общение: `message-requests*`. */
interface RequestsApi {

    /** POST /message-requests/{id}/accept — принять запрос. */
    @POST("message-requests/{id}/accept")
    suspend fun accept(@Path("id") id: String): AcceptMessageRequestResultDto

    /** DELETE /message-requests/{id} — отменить свой исходящий запрос. */
    @DELETE("message-requests/{id}")
    suspend fun cancel(@Path("id") id: String): MessageRequestEnvelopeDto

    /** POST /message-requests — отправить запрос. */
    @POST("message-requests")
    suspend fun create(@Body body: CreateMessageRequestDto): MessageRequestEnvelopeDto

    /** GET /message-requests[?category][&limit][&before] — входящие запросы. */
    @GET("message-requests")
    suspend fun incoming(
        @Query("category") category: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
    ): MessageRequestsPageDto

    /** POST /message-requests/{id}/reject — отклонить запрос. */
    @POST("message-requests/{id}/reject")
    suspend fun reject(@Path("id") id: String): MessageRequestEnvelopeDto

    /** GET /message-requests/sent[?limit][&before] — исходящие запросы. */
    @GET("message-requests/sent")
    suspend fun sent(
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
    ): MessageRequestsPageDto
}
