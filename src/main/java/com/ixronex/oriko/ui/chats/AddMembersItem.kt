/*
 * Renders one tappable settings row inside a card, as a lazy-list item, whose tap only sets the
 * caller's showAddMembers flag to true; this composable never sets the flag back to false, so the
 * code reading the flag must reset it.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R

@Composable
internal fun LazyItemScope.AddMembersItem(showAddMembers: MutableState<Boolean>) {
    // The 16dp top padding separates this card from the list item above it.
    SettingsCard(Modifier.padding(top = 16.dp)) {
        SettingsRow(
            icon = Icons.Filled.PersonAdd,
            tint = MaterialTheme.colorScheme.primary,
            label = stringResource(id = R.string.add_members_title),
            onClick = { showAddMembers.value = true }
        )
    }
}
