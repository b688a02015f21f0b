/*
 * Draws a back-arrow icon button that calls onBack when tapped; the auto-mirrored arrow flips
 * direction in right-to-left layouts.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R

@Composable
internal fun AddMembersBackButton(onBack: () -> Unit) {
	IconButton(onClick = onBack) {
		// The content description lets screen readers announce the button, since the icon has no
		// visible text.
		Icon(
			Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = stringResource(R.string.empty_back_desc),
		)
	}
}
