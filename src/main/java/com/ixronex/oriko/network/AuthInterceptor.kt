package com.ixronex.oriko.network

import com.ixronex.oriko.auth.AuthTokenStore
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the stored access token as a Bearer header when a session exists. */
class AuthInterceptor(private val tokenStore: AuthTokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The token is read on every request, so a token saved or cleared later applies to the
        // next call.
        val token = tokenStore.accessToken
            // No access token: send the request without an Authorization header.
            ?: return chain.proceed(request)
        // header() replaces any Authorization header already on the request.
        return chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        )
    }
}
