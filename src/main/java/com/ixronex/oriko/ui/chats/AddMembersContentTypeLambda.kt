package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.UserDto

/** Content-type lambda: maps an index to the content type of the member at that position. */
class AddMembersContentTypeLambda(
    private val contentType: (UserDto) -> Any?,
    private val items: List<UserDto>,
) : (Int) -> Any? {
    /**
     * Indexes past the end of items throw, so items must be the same list the LazyColumn counts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
