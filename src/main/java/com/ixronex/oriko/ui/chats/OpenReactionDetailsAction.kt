package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.MessageDto

// Opens the "who reacted with what" sheet for a message.
internal class OpenReactionDetailsAction(
    private val message: MessageDto,
    private val reactionDetailsMessageState: MutableState<MessageDto?>
) : () -> Unit {
    /**
     * The state holds one message, so this replaces any previous target.
     */
    override fun invoke() {
        reactionDetailsMessageState.value = message
    }
}
