/*
 * Confirmation callback bound to one message; the chosen forEveryone flag goes to a deletion
 * launched in the scope.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageConfirmHandler(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val message: MessageDto
) : (Boolean) -> Unit {
    override fun invoke(forEveryone: Boolean) {
        // This returns at once, and the deletion runs asynchronously.
        scope.launch { DeleteMessageCoroutine(controller, message, forEveryone)() }
    }
}
