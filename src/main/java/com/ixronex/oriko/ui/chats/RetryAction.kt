package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Retries a failed message by its clientMessageId; messages without one are ignored.
internal class RetryAction(
    private val message: MessageDto,
    private val scope: CoroutineScope,
    private val controller: ChatController
) : () -> Unit {
    override fun invoke() {
        // Each tap with an id launches its own retry; repeated taps are not deduplicated.
        message.clientMessageId?.let { id ->
            scope.launch { RetryCoroutine(controller, id)() }
        }
    }
}
