package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.NotificationsPageDto
import com.ixronex.oriko.network.dto.UnreadNotificationCountDto
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** In-app notifications API. Cursor-paginated list + read state. */
interface NotificationsApi {

    /**
     * The current user's notifications. [before] is a cursor from a previous page;
     * `null` starts from the top.
     */
    @GET("notifications")
    suspend fun list(@Query("limit") limit: Int? = null, @Query("before") before: String? = null): NotificationsPageDto

    /** Total unread in-app notifications. */
    @GET("notifications/unread-count")
    suspend fun unreadCount(): UnreadNotificationCountDto

    /** Mark every unread notification read. */
    @POST("notifications/read-all")
    suspend fun markAllRead()
}
