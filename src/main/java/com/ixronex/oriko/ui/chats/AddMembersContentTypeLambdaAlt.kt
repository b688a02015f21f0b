package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.UserDto

/** `contentType` lambda: maps an index to the content type of the member at that position. */
class AddMembersContentTypeLambdaAlt(
    private val contentType: (UserDto) -> Any?,
    private val items: List<UserDto>,
) : (Int) -> Any? {
    /**
     * Reads items by position, so index must stay below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
