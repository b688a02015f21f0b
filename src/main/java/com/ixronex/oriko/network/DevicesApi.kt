package com.ixronex.oriko.network

import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST

/**
 * Push-token calls return Unit; only the HTTP status matters.
 */
interface DevicesApi {
    @POST("devices/push-token")
    suspend fun registerPushToken(
        @Body body: RegisterPushTokenRequestDto,
    )

    // DELETE with a request body needs @HTTP; Retrofit's @DELETE does not allow one.
    @HTTP(method = "DELETE", path = "devices/push-token", hasBody = true)
    suspend fun clearPushToken(
        @Body body: ClearPushTokenRequestDto,
    )
}
