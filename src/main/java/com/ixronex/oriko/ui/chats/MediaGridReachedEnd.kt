package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.ConversationMediaItemDto

/**
 * Calls onReachedEnd only when index is the list's last index, e.g. 9 of 10.
 */
private suspend fun reachedEndIfLast(
    index: Int,
    items: List<ConversationMediaItemDto>,
    onReachedEnd: () -> Unit
) {
    if (index == items.lastIndex)
        onReachedEnd()
}
