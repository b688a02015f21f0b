/*
 * Holds one notification in its serialized form; type is read through NotificationTypeSerializer
 * and becomes UNKNOWN when the field is absent, and the optional fields default to null.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val id: String,
    @Serializable(with = NotificationTypeSerializer::class)
    val type: NotificationType = NotificationType.UNKNOWN,
    val actor: NotificationActorDto,
    val postId: String? = null,
    val commentPreview: String? = null,
    val conversationId: String? = null,
    val profileDisplayName: String? = null,
    val invitationRole: ProfileRole? = null,
    val read: Boolean,
    val createdAt: String,
)
