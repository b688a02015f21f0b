package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.AuditLogPageDto
import com.ixronex.oriko.network.dto.CreateInvitationRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.FollowRequestsPageDto
import com.ixronex.oriko.network.dto.FollowStatusDto
import com.ixronex.oriko.network.dto.FollowersPageDto
import com.ixronex.oriko.network.dto.FollowingPageDto
import com.ixronex.oriko.network.dto.PostsPageDto
import com.ixronex.oriko.network.dto.ProfileInvitationEnvelopeDto
import com.ixronex.oriko.network.dto.ProfileInvitationsDto
import com.ixronex.oriko.network.dto.ProfileMemberEnvelopeDto
import com.ixronex.oriko.network.dto.ProfileMembersDto
import com.ixronex.oriko.network.dto.PublicProfileEnvelopeDto
import com.ixronex.oriko.network.dto.UpdateMemberRoleRequestDto
import com.ixronex.oriko.network.dto.UpdatePublicProfileRequestDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Public follow-based **profiles** API. Paths are relative to the API base URL.
 */
interface ProfilesApi {

    /** Looks up a profile by username. */
    @GET("profiles/{username}")
    suspend fun profile(@Path("username") username: String): PublicProfileEnvelopeDto

    /** Create a profile. */
    @POST("profiles")
    suspend fun create(@Body body: CreatePublicProfileRequestDto): PublicProfileEnvelopeDto

    /** Update a profile. */
    @PATCH("profiles/{profileId}")
    suspend fun update(
        @Path("profileId") profileId: String,
        @Body body: UpdatePublicProfileRequestDto,
    ): PublicProfileEnvelopeDto

    /** Follow a profile. */
    @POST("profiles/{profileId}/follow")
    suspend fun follow(@Path("profileId") profileId: String)

    /** Unfollow a profile. */
    @DELETE("profiles/{profileId}/follow")
    suspend fun unfollow(@Path("profileId") profileId: String)

    /** The caller's follow state toward this profile. */
    @GET("profiles/{profileId}/follow-status")
    suspend fun followStatus(@Path("profileId") profileId: String): FollowStatusDto

    /** A profile's followers. */
    @GET("profiles/{profileId}/followers")
    suspend fun followers(
        @Path("profileId") profileId: String,
        @Query("before") before: String? = null,
    ): FollowersPageDto

    /** The profiles this profile follows. */
    @GET("profiles/{profileId}/following")
    suspend fun following(
        @Path("profileId") profileId: String,
        @Query("before") before: String? = null,
    ): FollowingPageDto

    /** Follow requests for a profile. */
    @GET("profiles/{profileId}/follow-requests")
    suspend fun followRequests(
        @Path("profileId") profileId: String,
        @Query("before") before: String? = null,
    ): FollowRequestsPageDto

    /** Accept a follow request. */
    @POST("profiles/follow-requests/{requestId}/accept")
    suspend fun acceptFollowRequest(@Path("requestId") requestId: String)

    /** Reject a follow request. */
    @POST("profiles/follow-requests/{requestId}/reject")
    suspend fun rejectFollowRequest(@Path("requestId") requestId: String)

    /** A profile's posts. */
    @GET("profiles/{profileId}/posts")
    suspend fun posts(
        @Path("profileId") profileId: String,
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
    ): PostsPageDto

    /** A profile's members. */
    @GET("profiles/{profileId}/members")
    suspend fun members(@Path("profileId") profileId: String): ProfileMembersDto

    /** Change a member's role. */
    @PATCH("profiles/{profileId}/members/{userId}")
    suspend fun updateMemberRole(
        @Path("profileId") profileId: String,
        @Path("userId") userId: String,
        @Body body: UpdateMemberRoleRequestDto,
    ): ProfileMemberEnvelopeDto

    /** Remove a member from a profile. */
    @DELETE("profiles/{profileId}/members/{userId}")
    suspend fun removeMember(@Path("profileId") profileId: String, @Path("userId") userId: String)

    /** Create an invitation to a profile. */
    @POST("profiles/{profileId}/invitations")
    suspend fun invite(
        @Path("profileId") profileId: String,
        @Body body: CreateInvitationRequestDto,
    ): ProfileInvitationEnvelopeDto

    /** A profile's invitations. */
    @GET("profiles/{profileId}/invitations")
    suspend fun invitations(@Path("profileId") profileId: String): ProfileInvitationsDto

    /** Audit log of a profile. */
    @GET("profiles/{profileId}/audit-log")
    suspend fun auditLog(
        @Path("profileId") profileId: String,
        @Query("before") before: String? = null,
    ): AuditLogPageDto
}
