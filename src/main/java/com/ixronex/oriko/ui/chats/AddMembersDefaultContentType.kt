package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.UserDto

/** Default `contentType` for member rows: every member gets no content type. */
object AddMembersDefaultContentType : (UserDto) -> Any? {
    /**
     * Returns null for every user, so all member rows count as one content type.
     */
    override fun invoke(item: UserDto): Any? = null
}
