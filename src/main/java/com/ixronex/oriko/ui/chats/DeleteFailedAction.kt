/*
 * Click callback that launches deletion of a failed message in the given scope, using its client
 * message id.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteFailedAction(
    private val message: MessageDto,
    private val scope: CoroutineScope,
    private val controller: ChatController
) : () -> Unit {
    override fun invoke() {
        // A message without a client id does nothing.
        message.clientMessageId?.let { id ->
            scope.launch { DeleteFailedCoroutine(controller, id)() }
        }
    }
}
