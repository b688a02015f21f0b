package com.ixronex.oriko.ui.chats

/**
 * Must be called from a coroutine. It returns once controller.load returns.
 */
internal suspend fun LoadChatList(controller: ChatListController) {
    controller.load()
}
