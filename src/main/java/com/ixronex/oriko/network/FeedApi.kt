/*
 * Declares Retrofit endpoints for the post feed, single posts and post comments. The feed and
 * comment lists page with optional limit and before values, while new-count needs a since value.
 * Likes on posts and on comments are set by POST and cleared by DELETE on the same like path. Both
 * return nothing, so callers learn only of success or a thrown failure.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.CommentEnvelopeDto
import com.ixronex.oriko.network.dto.CreateCommentRequestDto
import com.ixronex.oriko.network.dto.CreatePostRequestDto
import com.ixronex.oriko.network.dto.NewPostCountDto
import com.ixronex.oriko.network.dto.PostCommentsPageDto
import com.ixronex.oriko.network.dto.PostEnvelopeDto
import com.ixronex.oriko.network.dto.PostsPageDto
import com.ixronex.oriko.network.dto.UpdateCommentRequestDto
import com.ixronex.oriko.network.dto.UpdatePostRequestDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FeedApi {
    /**
     * All four parameters default to null, and Retrofit omits null queries, so feed() with no
     * arguments sends no query string. A non-null refresh is written as true or false.
     */
    @GET("feed")
    suspend fun feed(
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
        @Query("refresh") refresh: Boolean? = null,
        @Query("scope") scope: String? = null,
    ): PostsPageDto

    /**
     * Since is non-null, so this query is always sent.
     */
    @GET("feed/new-count")
    suspend fun newPostCount(
        @Query("since") since: String,
    ): NewPostCountDto

    @POST("posts")
    suspend fun createPost(@Body body: CreatePostRequestDto): PostEnvelopeDto

    @GET("posts/{id}")
    suspend fun post(@Path("id") id: String): PostEnvelopeDto

    @POST("posts/{id}/like")
    suspend fun like(@Path("id") id: String)

    @DELETE("posts/{id}/like")
    suspend fun unlike(@Path("id") id: String)

    /**
     * EditPost and deletePost share posts/{id} and differ only by verb, and only the edit decodes
     * a PostEnvelopeDto.
     */
    @PATCH("posts/{id}")
    suspend fun editPost(
        @Path("id") id: String,
        @Body body: UpdatePostRequestDto,
    ): PostEnvelopeDto

    @DELETE("posts/{id}")
    suspend fun deletePost(@Path("id") id: String)

    @GET("posts/{postId}/comments")
    suspend fun comments(
        @Path("postId") postId: String,
        @Query("limit") limit: Int? = null,
        @Query("before") before: String? = null,
    ): PostCommentsPageDto

    @POST("posts/{postId}/comments")
    suspend fun addComment(
        @Path("postId") postId: String,
        @Body body: CreateCommentRequestDto,
    ): CommentEnvelopeDto

    @DELETE("posts/{postId}/comments/{commentId}")
    suspend fun deleteComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
    )

    /**
     * Shares its path with deleteComment and decodes a CommentEnvelopeDto, as addComment does.
     */
    @PATCH("posts/{postId}/comments/{commentId}")
    suspend fun editComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
        @Body body: UpdateCommentRequestDto,
    ): CommentEnvelopeDto

    @POST("posts/{postId}/comments/{commentId}/like")
    suspend fun likeComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
    )

    @DELETE("posts/{postId}/comments/{commentId}/like")
    suspend fun unlikeComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
    )
}
