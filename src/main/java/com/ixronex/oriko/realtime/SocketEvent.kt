/*
 * Models each realtime socket event as a typed value so consumers can branch on it with an
 * exhaustive when. Most variants wrap one DTO or a dedicated payload, and the four message-request
 * variants share MessageRequestDto.
 */
package com.ixronex.oriko.realtime

import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.MessageRequestDto

/**
 * Because the class is sealed, adding a variant makes every exhaustive when over SocketEvent fail
 * until it handles the new case.
 */
sealed class SocketEvent {
    data class MessageNew(val message: MessageDto) : SocketEvent()
    data class MessageEdited(val message: MessageDto) : SocketEvent()
    data class MessageDeleted(val payload: MessageDeletedPayload) : SocketEvent()
    data class ConversationRead(val payload: ConversationReadPayload) : SocketEvent()
    data class ConversationCreated(val conversation: ConversationDto) : SocketEvent()
    data class ConversationInfoUpdated(val payload: ConversationInfoUpdatedPayload) : SocketEvent()
    data class ParticipantsUpdated(val payload: ConversationParticipantsUpdatedPayload) : SocketEvent()
    data class ConversationDeleted(val payload: ConversationDeletedPayload) : SocketEvent()
    data class MessageReactionUpdated(val payload: MessageReactionUpdatedPayload) : SocketEvent()
    /**
     * An object with no fields: it carries only the fact that a notification was created, not its
     * content.
     */
    object NotificationCreated : SocketEvent()
    /**
     * These four variants hold the same DTO type and differ only by class, so a receiver tells the
     * request outcome apart by variant.
     */
    data class MessageRequestCreated(val request: MessageRequestDto) : SocketEvent()
    data class MessageRequestAccepted(val request: MessageRequestDto) : SocketEvent()
    data class MessageRequestRejected(val request: MessageRequestDto) : SocketEvent()
    data class MessageRequestCanceled(val request: MessageRequestDto) : SocketEvent()
    data class PresenceUpdate(val payload: PresenceUpdatePayload) : SocketEvent()
}
