/*
 * Renders one tappable settings row inside a card, as a lazy-list item, whose tap only sets the
 * caller's showMediaFiles flag to true; this composable never clears the flag, so the code reading
 * it must reset it.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R

@Composable
internal fun LazyItemScope.MediaFilesItem(showMediaFiles: MutableState<Boolean>) {
    // The 16dp top padding separates this card from the list item above it.
    SettingsCard(Modifier.padding(top = 16.dp)) {
        SettingsRow(
            icon = Icons.Filled.PhotoLibrary,
            tint = MaterialTheme.colorScheme.primary,
            label = stringResource(id = R.string.group_settings_attachments),
            onClick = { showMediaFiles.value = true }
        )
    }
}
