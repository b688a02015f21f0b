package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.UserDto

/** Тап по строке в результатах поиска. */
public class ShareUserSelectAction(private val onSelect: (UserDto) -> Unit, private val user: UserDto) : () -> Unit {
  /**
   * Binds one fixed user, so onSelect receives exactly this row's user.
   */
  override fun invoke(): Unit = onSelect(user)
}
