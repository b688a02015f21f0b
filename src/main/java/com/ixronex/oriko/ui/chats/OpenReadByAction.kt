package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.MessageDto

// Opens the "Read by" viewer for a message.
internal class OpenReadByAction(
    private val message: MessageDto,
    private val readByMessageState: MutableState<MessageDto?>
) : () -> Unit {
    /**
     * Opening another message replaces the previous target, since only one is held.
     */
    override fun invoke() {
        readByMessageState.value = message
    }
}
