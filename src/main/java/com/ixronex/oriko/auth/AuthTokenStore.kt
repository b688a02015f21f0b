/*
 * Keeps the signed-in session (tokens plus user) in memory and mirrors every change to
 * SecureStore. loadPersistedSession restores it at startup, store and update write it after
 * sign-in or a profile change, and signOut clears both copies. refresh trades the refresh token
 * for a new pair through RefreshApi and saves the result through storeTokens.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.network.JsonConfig
import com.ixronex.oriko.network.RefreshApi
import com.ixronex.oriko.network.dto.AuthResponseDto
import com.ixronex.oriko.network.dto.RefreshRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.storage.SecureStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import retrofit2.HttpException

/**
 * Holds the in-memory auth session and coordinates token refresh.
 *
 * A Mutex serialises the refresh call so only one refresh request runs at a time;
 * callers whose expired token has already been replaced get the current tokens
 * back without issuing a second refresh.
 */
class AuthTokenStore(private val refreshApi: RefreshApi) {

    @Volatile private var currentUser: UserDto? = null

    val user: UserDto? get() = currentUser

    /**
     * Null means signed out; isAuthenticated and accessToken both derive from this single field.
     */
    @Volatile private var tokens: Tokens? = null

    val isAuthenticated: Boolean get() = tokens != null

    val accessToken: String? get() = tokens?.accessToken

    data class Tokens(val accessToken: String, val refreshToken: String)

    sealed class Failure(message: String) : Exception(message) {
        class NotAuthenticated : Failure("Not authenticated")
        class RefreshRejected : Failure("Refresh rejected")
    }

    private val mutex = Mutex()

    /**
     * Restores the session only when both tokens are stored; a missing user entry leaves
     * currentUser null while the tokens are still loaded.
     */
    fun loadPersistedSession() {
        val access = SecureStore.getString(SecureStore.Key.AUTH_ACCESS_TOKEN)
        val refresh = SecureStore.getString(SecureStore.Key.AUTH_REFRESH_TOKEN)
        if (access != null && refresh != null) {
            tokens = Tokens(access, refresh)
            currentUser = SecureStore.getString(SecureStore.Key.AUTH_CURRENT_USER)?.let {
                JsonConfig.json.decodeFromString<UserDto?>(it)
            }
        }
    }

    /**
     * Tokens are saved before the user, so a failure while encoding the user still leaves the new
     * tokens in place.
     */
    fun store(response: AuthResponseDto) {
        storeTokens(Tokens(response.accessToken, response.refreshToken))
        currentUser = response.user
        SecureStore.setString(
            SecureStore.Key.AUTH_CURRENT_USER,
            JsonConfig.json.encodeToString(response.user),
        )
    }

    fun update(user: UserDto) {
        currentUser = user
        SecureStore.setString(SecureStore.Key.AUTH_CURRENT_USER, JsonConfig.json.encodeToString(user))
    }

    fun signOut() {
        tokens = null
        currentUser = null
        SecureStore.remove(SecureStore.Key.AUTH_ACCESS_TOKEN)
        SecureStore.remove(SecureStore.Key.AUTH_REFRESH_TOKEN)
        SecureStore.remove(SecureStore.Key.AUTH_CURRENT_USER)
    }

    /**
     * Example: a caller that got a 401 with token A passes A; if tokens now hold B, B is returned
     * with no network call. A null expiredToken skips both checks and always forces a refresh.
     */
    suspend fun refresh(expiredToken: String?): Tokens {
        // Fast path: the expired token has already been replaced.
        val beforeLock = tokens
        // This read takes no lock and may be stale, which is why the same check is repeated under
        // the mutex.
        if (beforeLock != null && expiredToken != null && beforeLock.accessToken != expiredToken) {
            return beforeLock
        }

        return mutex.withLock {
            // Inside lock: re-check in case another refresh finished while we waited.
            val held = tokens
            if (held != null && expiredToken != null && held.accessToken != expiredToken) {
                return@withLock held
            }

            // Throws if signOut ran while this caller waited for the lock.
            val refreshToken = tokens?.refreshToken ?: throw Failure.NotAuthenticated()

            val freshResponse = try {
                refreshApi.refresh(RefreshRequestDto(refreshToken))
            } catch (e: HttpException) {
                // Only an HTTP error response ends the session; any other exception propagates and
                // keeps the current tokens.
                signOut()
                throw Failure.RefreshRejected()
            }

            val fresh = Tokens(freshResponse.accessToken, freshResponse.refreshToken)
            storeTokens(fresh)
            fresh
        }
    }

    /**
     * Memory is updated first, so readers see the new tokens even while they are still being
     * persisted.
     */
    private fun storeTokens(newTokens: Tokens) {
        tokens = newTokens
        SecureStore.setStrings(
            SecureStore.Key.AUTH_ACCESS_TOKEN to newTokens.accessToken,
            SecureStore.Key.AUTH_REFRESH_TOKEN to newTokens.refreshToken,
        )
    }
}
