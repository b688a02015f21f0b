package com.ixronex.oriko.network

/** Domain-level error for every network call. */
sealed class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** Non-401 HTTP error, with the server's message when one was returned. */
    class Http(val status: Int, val serverMessage: String?) :
        ApiException(serverMessage ?: "Server error ($status)")

    /** 401 from an authenticated call — the caller has no valid session. */
    class Unauthorized : ApiException("Authentication required")

    /** No connectivity or transport failure. */
    class Transport(cause: Throwable) : ApiException(cause.message ?: "Network error", cause)

    /** Server returned a body that does not match the expected shape. */
    class Decoding(cause: Throwable) : ApiException("Failed to parse server response", cause)

    /**
     * These checks match only Http. apiCall turns a 401 into Unauthorized, so a 401 never reaches
     * Http.
     */
    companion object {
        /** Whether [e] is an HTTP 403 rejection. */
        fun isMissingPublicProfile(e: Throwable): Boolean =
            e is Http && e.status == 403

        /** Whether [e] is an HTTP 428 rejection. */
        fun isMessageRequestRequired(e: Throwable): Boolean =
            e is Http && e.status == 428
    }
}
