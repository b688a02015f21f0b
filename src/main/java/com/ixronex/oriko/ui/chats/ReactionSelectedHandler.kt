/*
 * Callback for a picked emoji on one message; it launches a toggle in the scope that removes the
 * reaction if currentUserId already chose that emoji and otherwise sets it.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReactionSelectedHandler(
    private val scope: CoroutineScope,
    private val message: MessageDto,
    private val currentUserId: String,
    private val controller: ChatController
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        scope.launch { ToggleReactionCoroutine(message, currentUserId, emoji, controller)() }
    }
}
