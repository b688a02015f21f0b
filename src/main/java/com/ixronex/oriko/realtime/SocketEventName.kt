/*
 * Holds socket event names as string constants in a "domain:action" form. The fifteen names up to
 * PRESENCE_UPDATE match the SocketEvent variants one to one by name, and the six from MESSAGE_SEND
 * on have no matching variant.
 */
package com.ixronex.oriko.realtime

object SocketEventName {
    const val MESSAGE_NEW = "message:new"
    const val MESSAGE_EDITED = "message:edited"
    const val MESSAGE_DELETED = "message:deleted"
    const val CONVERSATION_READ = "conversation:read"
    const val CONVERSATION_CREATED = "conversation:created"
    const val CONVERSATION_INFO_UPDATED = "conversation:info_updated"
    const val CONVERSATION_PARTICIPANTS_UPDATED = "conversation:participants_updated"
    const val CONVERSATION_DELETED = "conversation:deleted"
    const val MESSAGE_REACTION_UPDATED = "message:reaction_updated"
    const val NOTIFICATION_CREATED = "notification:created"
    const val MESSAGE_REQUEST_CREATED = "message_request:created"
    const val MESSAGE_REQUEST_ACCEPTED = "message_request:accepted"
    const val MESSAGE_REQUEST_REJECTED = "message_request:rejected"
    const val MESSAGE_REQUEST_CANCELED = "message_request:canceled"
    const val PRESENCE_UPDATE = "presence:update"

    /**
     * None of these six names has a SocketEvent counterpart, so they cannot be represented as one
     * of its variants.
     */
    const val MESSAGE_SEND = "message:send"
    const val MESSAGE_EDIT = "message:edit"
    const val MESSAGE_DELETE = "message:delete"
    const val MESSAGE_FORWARD = "message:forward"
    const val CONVERSATION_JOIN = "conversation:join"
    const val CONVERSATION_LEAVE = "conversation:leave"
}
