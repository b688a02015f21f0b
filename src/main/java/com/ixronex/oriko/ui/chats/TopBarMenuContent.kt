package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.ui.theme.Radius

/**
 * Returns the content for a RowScope slot such as a top bar's actions. State is passed as
 * MutableState so the menu and its items write straight into the caller's state.
 */
@Composable
private fun TopBarMenuContent(
    showMenu: androidx.compose.runtime.MutableState<Boolean>,
    showMuteSubmenu: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    conversationId: String,
    participant: com.ixronex.oriko.network.dto.ConversationParticipantDto,
    mutedUntil: androidx.compose.runtime.MutableState<String?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    isBlocked: androidx.compose.runtime.MutableState<Boolean>,
    isUnblocking: androidx.compose.runtime.MutableState<Boolean>,
    isConfirmingBlock: androidx.compose.runtime.MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { showMenu.value = true }) {
            Icon(
                painterResource(R.drawable.ic_more_vert_24),
                contentDescription = stringResource(R.string.chat_topbar_menu_description),
            )
        }
        // Sharing the Box with the icon button anchors the menu to it. Dismissing also clears the
        // mute submenu flag, so the next open starts on the main list rather than the submenu.
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = {
                showMenu.value = false
                showMuteSubmenu.value = false
            },
            shape = RoundedCornerShape(Radius.medium),
        ) {
            // Items get the same state holders so they can close the menu and update mute or block
            // state themselves.
            DropdownMenuContent(
                scope = scope,
                conversationId = conversationId,
                participant = participant,
                showMuteSubmenu = showMuteSubmenu,
                showMenu = showMenu,
                mutedUntil = mutedUntil,
                errorMessage = errorMessage,
                isBlocked = isBlocked,
                isUnblocking = isUnblocking,
                isConfirmingBlock = isConfirmingBlock,
            )
        }
    }
}
