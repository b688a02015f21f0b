/*
 * Shows a full-width row holding a small hint text and a button that requests the READ_CONTACTS
 * permission through the given launcher. The launcher maps a permission name to a granted flag, so
 * whatever happens after the user answers is decided by the callback it was registered with, not
 * here.
 */
package com.ixronex.oriko.ui.chats

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R

@Composable
internal fun AddMembersPermissionHint(launcher: ManagedActivityResultLauncher<String, Boolean>) {
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 16.dp, vertical = 10.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.Start,
	) {
		// The text takes weight(1f) so it fills the width the button leaves over, and a long hint
		// wraps instead of pushing the button off the row.
		Text(
			text = stringResource(R.string.new_conversation_contacts_permission_hint),
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			modifier = Modifier.weight(1f),
		)
		// The permission name is the launcher's String input, and the system dialog result comes
		// back as its Boolean output.
		TextButton(onClick = { launcher.launch(Manifest.permission.READ_CONTACTS) }) {
			Text(stringResource(R.string.new_conversation_contacts_allow))
		}
	}
}
