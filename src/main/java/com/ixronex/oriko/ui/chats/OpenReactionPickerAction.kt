/*
 * Callback that stores its message in shared Compose state, marking which message the reaction
 * picker targets.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.MessageDto

internal class OpenReactionPickerAction(
    private val message: MessageDto,
    private val reactionPickerMessageState: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        reactionPickerMessageState.value = message
    }
}
