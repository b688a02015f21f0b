/*
 * Declares Retrofit endpoints for conversation key envelopes and one key backup that is not scoped
 * to a conversation. Envelopes are uploaded per conversation with a POST, and the caller's own
 * envelope comes from a GET on the singular key-envelope path. The backup lives at a single
 * key-backup path that is read with GET, replaced with PUT and removed with DELETE.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.ConversationKeyEnvelopeResponseDto
import com.ixronex.oriko.network.dto.KeyBackupEnvelopeDto
import com.ixronex.oriko.network.dto.UploadKeyBackupRequestDto
import com.ixronex.oriko.network.dto.UploadKeyEnvelopesRequestDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface CryptoApi {
    @POST("conversations/{conversationId}/key-envelopes")
    suspend fun uploadKeyEnvelopes(
        @Path("conversationId") conversationId: String,
        @Body body: UploadKeyEnvelopesRequestDto,
    )

    @GET("conversations/{conversationId}/key-envelope")
    suspend fun myKeyEnvelope(
        @Path("conversationId") conversationId: String,
    ): ConversationKeyEnvelopeResponseDto

    @GET("key-backup")
    suspend fun keyBackup(): KeyBackupEnvelopeDto

    /**
     * PUT decodes into the same envelope type as keyBackup.
     */
    @PUT("key-backup")
    suspend fun uploadKeyBackup(@Body body: UploadKeyBackupRequestDto): KeyBackupEnvelopeDto

    @DELETE("key-backup")
    suspend fun deleteKeyBackup()
}
