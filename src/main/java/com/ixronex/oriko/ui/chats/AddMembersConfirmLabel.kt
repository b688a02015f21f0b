/*
 * Picks the confirm button's label from the selected set.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R

@Composable
internal fun RowScope.AddMembersConfirmLabel(selected: MutableState<Set<String>>) {
	// With three ids selected, the count-bearing string is formatted with 3; with none, the plain
	// string without a number is used instead.
	if (selected.value.isNotEmpty()) {
		Text(stringResource(R.string.add_members_button_with_count, selected.value.size))
	} else {
		Text(stringResource(R.string.add_members_button))
	}
}
