package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.UserDto

/**
 * Lambda used as the `key` of the member list: identifies each row by the key of the user
 * at that index, so rows stay attached to the right user as the list shifts.
 */
class AddMembersKeyLambdaAlt(
    private val key: (UserDto) -> Any,
    private val items: List<UserDto>,
) : (Int) -> Any {
    /**
     * Two users with equal keys would make Compose throw, so key must be unique per user.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
