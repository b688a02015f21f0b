/*
 * Flips one user's membership in the selected id set.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.UserDto

internal fun addMembersToggleSelection(
	user: UserDto,
	selected: MutableState<Set<String>>,
) {
	// A new set is assigned rather than mutated, so Compose observes the change.
	selected.value = if (selected.value.contains(user.id)) {
		selected.value - user.id
	} else {
		selected.value + user.id
	}
}
