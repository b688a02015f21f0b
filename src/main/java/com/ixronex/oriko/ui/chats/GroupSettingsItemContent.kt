/*
 * Renders the name and description block of a group settings list inside a SettingsCard. When
 * controller.canManage is true, each value is an editable single-line field bound to caller-owned
 * MutableState, and a Done button appears only while nothing is busy and the trimmed edit differs
 * from the live conversation. Tapping Done launches renameGroup or updateGroupDescription in the
 * supplied scope, passing the controller and the edited state. Otherwise the live name and any
 * non-blank description are shown as plain text. Reads of isBusy and live inside composition make
 * the buttons and text follow their changes.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.ConversationDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads isBusy and live while composing, so it recomposes when either changes; name and
 * description are written only by their own fields.
 */
@Composable
internal fun LazyItemScope.GroupSettingsItemContent(
    controller: GroupSettingsController,
    isBusy: State<Boolean>,
    name: MutableState<String>,
    live: State<ConversationDto>,
    scope: CoroutineScope,
    description: MutableState<String>
) {
    SettingsCard {
        if (controller.canManage) {
            val trimmed = name.value.trim()
            // Blank names are never offered for saving, and whitespace-only differences are
            // ignored. For example, with a live name "Team", typing " Team " trims to "Team", so
            // no button is shown.
            val canSaveName = !isBusy.value && trimmed.isNotEmpty() && trimmed != live.value.name
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled while busy, so the text cannot change while a save is running. The
                // field shows the untrimmed text.
                TextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy.value,
                    placeholder = { Text(stringResource(R.string.group_settings_name_hint)) },
                    colors = transparentTextFieldColors,
                    singleLine = true,
                )
                if (canSaveName) {
                    // The click only launches the coroutine; the rename itself runs in scope,
                    // outside composition.
                    IconButton(
                        onClick = {
                            scope.launch { renameGroup(controller, name) }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Done,
                            contentDescription = stringResource(R.string.group_settings_save),
                        )
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
            val trimmedDesc = description.value.trim()
            val currentDesc = live.value.description ?: ""
            // Unlike the name, the description may be cleared: emptying a live "Notes" shows the
            // button. A null live description counts as "", so an empty field then offers no save.
            val canSaveDesc = !isBusy.value && trimmedDesc != currentDesc
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy.value,
                    placeholder = { Text(stringResource(R.string.group_settings_description_hint)) },
                    colors = transparentTextFieldColors,
                    singleLine = true,
                )
                if (canSaveDesc) {
                    IconButton(
                        onClick = {
                            scope.launch { updateGroupDescription(controller, description) }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Done,
                            contentDescription = stringResource(R.string.group_settings_save),
                        )
                    }
                }
            }
        } else {
            // Falls back to the generic title string when the conversation has no name.
            Text(
                text = live.value.name ?: stringResource(R.string.group_settings_title),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null or blank description hides both the divider and the text, so no stray divider
            // is drawn.
            live.value.description?.takeIf { it.isNotBlank() }?.let { description ->
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                Text(
                    text = description,
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
