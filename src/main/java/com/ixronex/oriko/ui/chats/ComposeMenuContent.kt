/*
 * Supplies the two items of the compose dropdown. Each item first clears the shared
 * showComposeMenu flag and then calls onNewConversation: the new-chat item passes false and the
 * new-group item passes true.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.ixronex.oriko.R

@Composable
internal fun ColumnScope.ComposeMenuContent(
    onNewConversation: (Boolean) -> Unit,
    showComposeMenu: MutableState<Boolean>,
) {
    // The menu is marked hidden before the callback runs, so it is already closed when the
    // callback acts.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_list_compose_new_chat)) },
        onClick = {
            showComposeMenu.value = false
            onNewConversation(false)
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_list_compose_new_group)) },
        onClick = {
            showComposeMenu.value = false
            onNewConversation(true)
        },
    )
}
