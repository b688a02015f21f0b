package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.UserDto

/** Default `contentType` for member rows: every member gets no content type. */
object AddMembersDefaultKey : (UserDto) -> Any? {
    /**
     * Returns null for every user, so all rows share one content type and can reuse each other's
     * layouts.
     */
    override fun invoke(item: UserDto): Any? = null
}
