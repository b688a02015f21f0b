/*
 * Carries one deserialized page of notifications with an optional cursor string.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing nextCursor field decodes to its default, null.
 */
@Serializable
data class NotificationsPageDto(
    val notifications: List<NotificationDto>,
    val nextCursor: String? = null,
)
