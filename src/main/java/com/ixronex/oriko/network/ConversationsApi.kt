/*
 * Declares the Retrofit endpoints for conversations: listing, creating direct and group chats,
 * paging messages and media, reactions, muting, group administration, invite codes, removing
 * participants and deletion. Retrofit builds the implementation, and each suspend call sends one
 * request. It returns once the response is decoded into the declared DTO, or throws on a non-2xx
 * status. Paths have no leading slash, so they resolve relative to the base URL's path. Calls
 * declared without a return type ignore the response body.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.AddParticipantsRequestDto
import com.ixronex.oriko.network.dto.ConversationMediaPageDto
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.CreateGroupConversationRequestDto
import com.ixronex.oriko.network.dto.DeleteConversationRequestDto
import com.ixronex.oriko.network.dto.InviteCodeDto
import com.ixronex.oriko.network.dto.InvitePreviewEnvelopeDto
import com.ixronex.oriko.network.dto.MessagesPageDto
import com.ixronex.oriko.network.dto.SetAdminRequestDto
import com.ixronex.oriko.network.dto.TransferOwnershipRequestDto
import com.ixronex.oriko.network.dto.UpdateGroupInfoRequestDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ConversationsApi {
    /**
     * Takes no parameters, so this list has no paging, unlike messages and media.
     */
    @GET("conversations")
    suspend fun list(): ConversationListEnvelopeDto

    @POST("conversations")
    suspend fun createOrGet(@Body body: CreateConversationRequestDto): ConversationEnvelopeDto

    /**
     * Limit and before default to null, and Retrofit drops null query values, so a bare call sends
     * neither; a non-null before value is URL-encoded into the query.
     */
    @GET("conversations/{conversationId}/messages")
    suspend fun messages(
        @Path("conversationId") conversationId: String,
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
    ): MessagesPageDto

    /**
     * Both reaction calls use the same path and differ only by verb: PUT sends a
     * ReactionRequestDto, DELETE sends no body, and each decodes a ReactionsEnvelopeDto.
     */
    @PUT("conversations/{conversationId}/messages/{messageId}/reaction")
    suspend fun setReaction(
        @Path("conversationId") conversationId: String,
        @Path("messageId") messageId: String,
        @Body body: ReactionRequestDto,
    ): ReactionsEnvelopeDto

    @DELETE("conversations/{conversationId}/messages/{messageId}/reaction")
    suspend fun removeReaction(
        @Path("conversationId") conversationId: String,
        @Path("messageId") messageId: String,
    ): ReactionsEnvelopeDto

    /**
     * The Unit return discards any response body, so a failure status, raised as an exception, is
     * the only outcome the caller sees.
     */
    @PATCH("conversations/{conversationId}/mute")
    suspend fun mute(
        @Path("conversationId") conversationId: String,
        @Body body: MuteConversationRequestDto,
    )

    @POST("conversations/group")
    suspend fun createGroup(@Body body: CreateGroupConversationRequestDto): ConversationEnvelopeDto

    /**
     * Uses the same path as delete, so only the verb decides whether group info is updated or the
     * conversation is deleted.
     */
    @PATCH("conversations/{conversationId}")
    suspend fun updateGroupInfo(
        @Path("conversationId") conversationId: String,
        @Body body: UpdateGroupInfoRequestDto,
    ): ConversationEnvelopeDto

    @POST("conversations/{conversationId}/participants")
    suspend fun addParticipants(
        @Path("conversationId") conversationId: String,
        @Body body: AddParticipantsRequestDto,
    ): ConversationEnvelopeDto

    @POST("conversations/{conversationId}/admin")
    suspend fun setAdmin(
        @Path("conversationId") conversationId: String,
        @Body body: SetAdminRequestDto,
    ): ConversationEnvelopeDto

    @POST("conversations/{conversationId}/owner")
    suspend fun transferOwnership(
        @Path("conversationId") conversationId: String,
        @Body body: TransferOwnershipRequestDto,
    ): ConversationEnvelopeDto

    @GET("conversations/{conversationId}/invite-code")
    suspend fun inviteCode(@Path("conversationId") conversationId: String): InviteCodeDto

    /**
     * Unlike inviteCode's GET, this is a POST to a regenerate sub-path, and both decode into
     * InviteCodeDto.
     */
    @POST("conversations/{conversationId}/invite-code/regenerate")
    suspend fun regenerateInviteCode(@Path("conversationId") conversationId: String): InviteCodeDto

    /**
     * Retrofit URL-encodes the code as a path segment. The preview uses GET under the same join
     * path that join POSTs to.
     */
    @GET("conversations/join/{code}/preview")
    suspend fun invitePreview(@Path("code") code: String): InvitePreviewEnvelopeDto

    @POST("conversations/join/{code}")
    suspend fun join(@Path("code") code: String): ConversationEnvelopeDto

    /**
     * Decodes into ConversationEnvelopeNullableDto, not the ConversationEnvelopeDto used by the
     * other participant calls.
     */
    @DELETE("conversations/{conversationId}/participants/{userId}")
    suspend fun removeParticipant(
        @Path("conversationId") conversationId: String,
        @Path("userId") userId: String,
    ): ConversationEnvelopeNullableDto

    // DELETE with a request body needs @HTTP; Retrofit's @DELETE does not allow one.
    @HTTP(method = "DELETE", path = "conversations/{conversationId}", hasBody = true)
    suspend fun delete(
        @Path("conversationId") conversationId: String,
        @Body body: DeleteConversationRequestDto,
    )

    /**
     * Category is non-null and always sent. Limit and before follow the same null-omission rule as
     * messages.
     */
    @GET("conversations/{conversationId}/media")
    suspend fun media(
        @Path("conversationId") conversationId: String,
        @Query("category") category: String,
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
    ): ConversationMediaPageDto
}
