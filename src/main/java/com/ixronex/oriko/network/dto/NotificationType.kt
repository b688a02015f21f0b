/*
 * Lists the notification kinds, each paired with the exact string that NotificationTypeSerializer
 * reads and writes for it.
 */
package com.ixronex.oriko.network.dto

enum class NotificationType(val wireValue: String?) {
    POST_LIKED(wireValue = "POST_LIKED"),
    POST_COMMENTED(wireValue = "POST_COMMENTED"),
    NEW_FOLLOWER(wireValue = "NEW_FOLLOWER"),
    MESSAGE_REQUEST_RECEIVED(wireValue = "MESSAGE_REQUEST_RECEIVED"),
    MESSAGE_REQUEST_ACCEPTED(wireValue = "MESSAGE_REQUEST_ACCEPTED"),
    FOLLOW_REQUEST_RECEIVED(wireValue = "FOLLOW_REQUEST_RECEIVED"),
    FOLLOW_REQUEST_ACCEPTED(wireValue = "FOLLOW_REQUEST_ACCEPTED"),
    PROFILE_INVITATION_RECEIVED(wireValue = "PROFILE_INVITATION_RECEIVED"),
    /**
     * UNKNOWN has no wire string, so no decoded value matches it directly; it is reached only
     * through the serializer's fallback.
     */
    UNKNOWN(wireValue = null),
}
