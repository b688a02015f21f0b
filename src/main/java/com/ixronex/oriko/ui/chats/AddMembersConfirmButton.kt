/*
 * Renders a text button that hands the selected ids to onConfirm as a list.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.AddMembersConfirmButton(
	onConfirm: (List<String>) -> Unit,
	selected: MutableState<Set<String>>,
) {
	TextButton(
		onClick = { onConfirm(selected.value.toList()) },
		enabled = selected.value.isNotEmpty(),
	) {
		AddMembersConfirmLabel(selected)
	}
}
