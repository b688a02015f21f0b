/*
 * Suspends until the controller's load returns, adding no logic of its own.
 */
package com.ixronex.oriko.ui.chats

internal suspend fun loadChatList(controller: ChatListController) {
    controller.load()
}
