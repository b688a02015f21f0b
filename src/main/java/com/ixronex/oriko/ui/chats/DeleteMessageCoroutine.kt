/*
 * Suspending deletion of one message by its id, which passes the forEveryone flag unchanged to the
 * controller.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto

internal class DeleteMessageCoroutine(
    private val controller: ChatController,
    private val message: MessageDto,
    private val forEveryone: Boolean
) : suspend () -> Unit {
    override suspend fun invoke() {
        controller.deleteMessage(message.id, forEveryone)
    }
}
