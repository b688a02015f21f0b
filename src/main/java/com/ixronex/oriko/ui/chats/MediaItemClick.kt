package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.ConversationMediaItemDto

/**
 * Binds one media item to a click callback, giving a handler with no arguments.
 */
private class MediaItemClick(
    private val onItemClick: (ConversationMediaItemDto) -> Unit,
    private val item: ConversationMediaItemDto
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
