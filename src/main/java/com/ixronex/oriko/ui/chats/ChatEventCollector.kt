/*
 * Applies realtime socket events to a chat controller's shared state. Each collected event is
 * matched by type. Presence events match on the other participant's user id, and every other event
 * applies only when its conversation id equals the controller's. Matching events rewrite the
 * controller's message list, conversation or presence state flows through atomic update calls, and
 * deletions also launch a cache removal on the controller's scope. Branches are tested top to
 * bottom and the first true one wins. Events for other conversations, and unmatched types, are
 * ignored.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.UserPresenceDto
import com.ixronex.oriko.realtime.SocketEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Because it is a FlowCollector, emit is called once per event, one after another, by the flow
 * being collected.
 */
internal class ChatEventCollector(private val controller: ChatController) : FlowCollector<SocketEvent> {
        override suspend fun emit(event: SocketEvent) {
            when {
                event is SocketEvent.MessageNew && event.message.conversationId == controller.conversationId ->
                    controller.handleIncoming(event.message)

                event is SocketEvent.MessageEdited && event.message.conversationId == controller.conversationId ->
                    controller.handleEdited(event.message)

                event is SocketEvent.MessageDeleted && event.payload.conversationId == controller.conversationId -> {
                    // The in-memory list changes right away, and the cache removal runs in its own
                    // coroutine so emit does not wait for storage.
                    controller._messages.update { current -> current.filterNot { it.id == event.payload.messageId } }
                    controller.scope.launch { controller.chatCacheStore.removeMessage(event.payload.messageId) }
                }

                // The payload's participant list replaces the current one wholesale.
                event is SocketEvent.ParticipantsUpdated && event.payload.conversationId == controller.conversationId ->
                    controller._conversation.update { it.copy(participants = event.payload.participants) }

                // All three fields are overwritten from the payload together, and copy keeps every
                // other conversation field.
                event is SocketEvent.ConversationInfoUpdated && event.payload.conversationId == controller.conversationId ->
                    controller._conversation.update {
                        it.copy(
                            name = event.payload.name,
                            description = event.payload.description,
                            avatarUrl = event.payload.avatarUrl,
                        )
                    }

                event is SocketEvent.ConversationRead && event.payload.conversationId == controller.conversationId -> {
                    // The reader has read the chat up to `readAt`: update their participant read-state and,
                    // if the reader is someone else, mark our own earlier unread messages as read.
                    controller._conversation.update { current ->
                        current.copy(
                            participants = current.participants.map { participant ->
                                if (participant.userId == event.payload.readerId) {
                                    participant.copy(lastReadAt = event.payload.readAt)
                                } else participant
                            },
                        )
                    }
                    if (event.payload.readerId != controller.currentUserId) {
                        // Example: with readAt 5, our unread messages created at 3 and 5 get
                        // readAt 5, one created at 6 stays unread, and messages already holding a
                        // readAt keep it.
                        controller._messages.update { current ->
                            current.map { message ->
                                if (
                                    message.senderId == controller.currentUserId &&
                                    message.readAt == null &&
                                    message.createdAt <= event.payload.readAt
                                ) {
                                    message.copy(readAt = event.payload.readAt)
                                } else message
                            }
                        }
                    }
                }

                // Any status string other than exactly "online" is stored as offline.
                event is SocketEvent.PresenceUpdate && event.payload.userId == controller.otherParticipantId ->
                    controller._presence.value = UserPresenceDto(
                        online = event.payload.status == "online",
                        lastSeenAt = event.payload.lastSeenAt,
                    )

                // Reactions are replaced by the payload's list rather than merged, and an id not
                // in the list leaves messages unchanged.
                event is SocketEvent.MessageReactionUpdated && event.payload.conversationId == controller.conversationId ->
                    controller._messages.update { current ->
                        current.map {
                            if (it.id == event.payload.messageId) it.copy(reactions = event.payload.reactions) else it
                        }
                    }
            }
        }
    }
