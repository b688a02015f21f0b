/*
 * Drives AuthInterceptor, TokenAuthenticator and AuthTokenStore against a MockWebServer. The
 * interceptor adds the stored access token to each request. The authenticator answers a 401 by
 * refreshing through RefreshApi on the same server. The store then keeps the new tokens or drops
 * everything, depending on how the refresh went. Responses are queued in the exact order the
 * client makes its requests.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.auth.AuthTokenStore
import com.ixronex.oriko.network.dto.AuthResponseDto
import com.ixronex.oriko.network.dto.UserDto
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** AuthInterceptor + TokenAuthenticator + AuthTokenStore against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class TokenAuthenticatorTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    private fun signedInClient(): Pair<AuthTokenStore, OkHttpClient> {
        // The refresh API uses a plain OkHttpClient with neither interceptor nor authenticator, so
        // the refresh call is never wrapped in another token retry.
        val refreshApi = Retrofit.Builder().baseUrl(server.url("/api/v1/")).client(OkHttpClient())
            .addConverterFactory(JsonConfig.json.asConverterFactory("application/json".toMediaType()))
            .build().create(RefreshApi::class.java)
        val store = AuthTokenStore(refreshApi)
        store.store(AuthResponseDto(UserDto(id = "u1", email = "a@b.c", displayName = "A"), "old-access", "old-refresh"))
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(store))
            .authenticator(TokenAuthenticator(store)).build()
        return store to client
    }

    /**
     * Returns only the status code; use closes the response once the code is read.
     */
    private fun OkHttpClient.get() = newCall(Request.Builder().url(server.url("/api/v1/users/me")).build()).execute().use { it.code }

    @Test
    fun refreshesOnceOn401AndRetriesWithTheNewToken() {
        val (store, client) = signedInClient()
        // Queue order: the original request gets 401, the refresh succeeds, and the retried
        // request gets 401 again.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("""{"accessToken":"new-access","refreshToken":"new-refresh"}"""))
        server.enqueue(MockResponse().setResponseCode(401))

        assertEquals(401, client.get())
        // takeRequest hands back requests in arrival order: original, refresh, retry.
        assertEquals("Bearer old-access", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v1/auth/refresh" to """{"refreshToken":"old-refresh"}""", refresh.path to refresh.body.readUtf8())
        assertEquals("Bearer new-access", server.takeRequest().getHeader("Authorization"))
        // The retried request's second 401 is handed back without another refresh.
        assertEquals(3, server.requestCount)
        // The access token from the refresh response replaces the old one in the store.
        assertEquals("new-access", store.accessToken)
    }

    @Test
    fun signsOutWhenTheRefreshIsRejected() {
        val (store, client) = signedInClient()
        server.enqueue(MockResponse().setResponseCode(401))
        // This second 401 answers the refresh call itself, which counts as a rejected refresh.
        server.enqueue(MockResponse().setResponseCode(401))

        assertEquals(401, client.get())
        // Only the original request and the failed refresh reach the server; there is no retry.
        assertEquals(2, server.requestCount)
        // A rejected refresh clears both the tokens and the stored user.
        assertFalse(store.isAuthenticated)
        assertEquals(null, store.user)
    }
}
