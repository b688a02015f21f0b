/*
 * Lets OkHttp retry a request that got a 401 by refreshing the token and resending it with the new
 * bearer header. It gives up, returning null so the 401 reaches the caller, when the request
 * already failed once after a retry, when no user is signed in, or when the refresh throws.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.auth.AuthTokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(
    private val tokenStore: AuthTokenStore,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // The first 401 counts 1 and is retried. If the retried request also gets a 401, the chain
        // counts 2 and no further retry is made.
        if (responseCount(response) >= 2) return null
        if (!tokenStore.isAuthenticated) return null

        // This value is null when the request carried no `Authorization` header.
        val failedToken = response.request.header("Authorization")
            ?.removePrefix("Bearer ")

        val tokens = try {
            // `Authenticator` is synchronous, so the suspend `refresh` call blocks this OkHttp
            // thread until it finishes.
            runBlocking { tokenStore.refresh(failedToken) }
        } catch (_: Exception) {
            return null
        }

        return response.request.newBuilder()
            .header("Authorization", "Bearer ${tokens.accessToken}")
            .build()
    }

    private fun responseCount(response: Response): Int {
        // The count starts at 1 for the current response, then adds one for each earlier response
        // in the chain.
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }
}
