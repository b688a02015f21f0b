/*
 * Deletes one message over the socket, giving back its id on success or null if the call throws.
 */
package com.ixronex.oriko.ui.chats

internal suspend fun deleteMessageOrNull(
    controller: ChatController,
    id: String,
    forEveryone: Boolean,
): String? {
    val succeeded = runCatching {
        controller.socketClient.deleteMessage(id, forEveryone)
    }.isSuccess
    return if (succeeded) id else null
}
