package com.ixronex.oriko.network

import java.io.IOException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/**
 * Runs a network [block] and maps failures to domain [ApiException]s so callers
 * never see Retrofit or kotlinx.serialization types.
 */
suspend fun <T> apiCall(block: suspend () -> T): T {
    return try {
        block()
    } catch (e: HttpException) {
        // A 401 is checked first, so it never becomes Http and its body is not read.
        if (e.code() == 401) throw ApiException.Unauthorized()
        val body = e.response()?.errorBody()?.string()
        // "message" wins over "error". A body that is unreadable or not JSON gives null, so the
        // status still surfaces.
        val message = body?.let { runCatching { JsonConfig.json.decodeFromString(ServerErrorBody.serializer(), it).let { b -> b.message ?: b.error } }.getOrNull() }
        throw ApiException.Http(e.code(), message)
    } catch (e: SerializationException) {
        throw ApiException.Decoding(e)
    } catch (e: IOException) {
        // Other exception types pass through unchanged.
        throw ApiException.Transport(e)
    }
}
