package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto

internal class ToggleReactionCoroutine(
    private val message: MessageDto,
    private val currentUserId: String,
    private val emoji: String,
    private val controller: ChatController
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Re-tapping the emoji you already used removes it instead of duplicating.
        if (message.myReaction(currentUserId) == emoji) {
            controller.removeReaction(message)
        } else {
            // A different or absent reaction goes to setReaction; no separate removal is requested
            // first.
            controller.setReaction(message, emoji)
        }
    }
}
