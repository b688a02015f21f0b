package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.UserDto

internal fun addMembersToggleSelectionRow(
	user: UserDto,
	selected: MutableState<Set<String>>,
) {
	// Same toggle as addMembersToggleSelection: present ids are removed, absent ones added.
	selected.value = if (selected.value.contains(user.id)) {
		selected.value - user.id
	} else {
		selected.value + user.id
	}
}
