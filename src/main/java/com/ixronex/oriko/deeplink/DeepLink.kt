package com.ixronex.oriko.deeplink

import android.net.Uri

/**
 * A parsed deep link. [parse] turns a raw [Uri] from any of the accepted shapes
 * into a typed [DeepLink], or `null` for URIs we don't understand.
 *
 * Accepted shapes:
 *
 * **Custom scheme** — `oriko://<type>/<id>` where the type is the URI
 * *host*, e.g. `oriko://join/ab12cd`.
 *
 * **App links** — `https://web.app.example/<type>/<id>`.
 *
 * | type      | link                       |
 * |-----------|----------------------------|
 * | profile   | [Profile]                  |
 * | join      | [JoinGroup]                |
 * | reset     | [ResetPassword]            |
 * | p         | [Post]                     |
 */
sealed class DeepLink {
    /** Navigate to a member's public profile. */
    data class Profile(val username: String) : DeepLink()

    /** Group invitation identified by [code]. */
    data class JoinGroup(val code: String) : DeepLink()

    /** A post identified by [id]. */
    data class Post(val id: String) : DeepLink()

    /** Password-reset confirmation. */
    data class ResetPassword(val token: String) : DeepLink()

    /** Open [conversationId]; never produced by [parse], only routed directly. */
    data class Chat(val conversationId: String) : DeepLink()

    companion object {
        private const val APP_LINK_HOST = "web.app.example"

        /** Returns the parsed link, or null for URIs outside the accepted shapes. */
        fun parse(uri: Uri): DeepLink? {
            // Custom-scheme links carry the type in the host, so it goes before the path segments;
            // both shapes then read as [type, id, ...].
            val segments: List<String> = when (uri.scheme) {
                "oriko" -> {
                    val host = uri.host
                    // oriko://join/ab12cd → host = "join", path segments = ["ab12cd"]
                    listOfNotNull(host?.takeIf { it.isNotEmpty() }) + uri.pathSegments
                }
                "https" -> {
                    // An https link on any other host is rejected, even if its path looks valid.
                    if (uri.host != APP_LINK_HOST) return null
                    uri.pathSegments
                }
                else -> return null
            }
            val type = segments.getOrNull(0) ?: return null
            val value = segments.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: return null
            // Chat has no type here, so parse never returns it.
            return when (type) {
                "profile" -> Profile(value)
                "join" -> JoinGroup(value)
                "p" -> Post(value)
                "reset" -> ResetPassword(value)
                else -> null
            }
        }
    }
}
