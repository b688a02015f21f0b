package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.UserDto

/** Key lambda that lets the LazyColumn track items individually instead of by position. */
class AddMembersKeyLambda(
    private val key: (UserDto) -> Any,
    private val items: List<UserDto>,
) : (Int) -> Any {
    /**
     * The key must be unique across the list, or Compose throws. The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
