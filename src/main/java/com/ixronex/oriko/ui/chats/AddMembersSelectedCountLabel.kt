/*
 * Shows the count-bearing add-members label formatted with the selected set's size. Unlike the
 * confirm label, it does not switch to plain text when the set is empty.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R

@Composable
internal fun RowScope.AddMembersSelectedCountLabel(selected: MutableState<Set<String>>) {
	Text(stringResource(R.string.add_members_button_with_count, selected.value.size))
}
