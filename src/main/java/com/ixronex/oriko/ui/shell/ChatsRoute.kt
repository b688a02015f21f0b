/*
 * Each screen is a subtype of one sealed class: parameterless screens are singleton objects, and
 * screens that need context are data classes holding the conversation, user, messages or join code
 * they open with.
 */
package com.ixronex.oriko.ui.shell

import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.UserDto

/**
 * Destinations inside the Chats tab backstack.
 */
sealed class ChatsRoute {
    /**
     * Naming this object List shadows the standard List type inside ChatsRoute, which is why
     * Forward spells out kotlin.collections.List.
     */
    object List : ChatsRoute()
    object MessageRequests : ChatsRoute()

    /**
     * [startInGroupMode] opens the picker in group mode.
     */
    data class NewConversation(val startInGroupMode: Boolean = false) : ChatsRoute()

    data class JoinGroup(val initialCode: String? = null) : ChatsRoute()
    /**
     * As data classes, two Chat routes compare equal whenever their ConversationDto values are
     * equal.
     */
    data class Chat(val conversation: ConversationDto) : ChatsRoute()
    data class GroupSettings(val conversation: ConversationDto) : ChatsRoute()
    data class SendMessageRequest(val recipient: UserDto) : ChatsRoute()

    /** The forward-target picker. */
    data class Forward(
        val messages: kotlin.collections.List<MessageDto>,
        val sourceConversation: ConversationDto,
    ) : ChatsRoute()
}
