/*
 * Builds the chat top bar's overflow menu: an icon button that opens a dropdown whose items mute,
 * unmute, unblock or begin blocking the participant. All state lives in MutableState holders
 * passed in by the caller: showMenu and showMuteSubmenu control what is visible, mutedUntil and
 * isBlocked mirror server state, and errorMessage receives failures. Mute changes apply locally
 * first and roll back if the network call throws, while unblock waits for the call before changing
 * isBlocked.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationParticipantDto
import com.ixronex.oriko.ui.theme.Radius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TopBarMenuContent(
    showMenu: MutableState<Boolean>,
    showMuteSubmenu: MutableState<Boolean>,
    scope: CoroutineScope,
    conversationId: String,
    participant: ConversationParticipantDto,
    mutedUntil: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isBlocked: MutableState<Boolean>,
    isUnblocking: MutableState<Boolean>,
    isConfirmingBlock: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Box(contentAlignment = Alignment.TopStart) {
        // Opening only sets the flag; the DropdownMenu below reads it to expand.
        IconButton(onClick = { showMenu.value = true }) {
            Icon(
                painterResource(R.drawable.ic_more_vert_24),
                contentDescription = stringResource(R.string.chat_topbar_menu_description),
            )
        }
        // Placed in the same Box as the button, the menu is anchored to it. Dismissal clears both
        // flags so the next opening starts at the top-level items, not the duration list.
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = {
                showMenu.value = false
                showMuteSubmenu.value = false
            },
            shape = RoundedCornerShape(Radius.Medium),
        ) {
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

/** The menu's items: mute for a chosen time or unmute, block or unblock. */
@Composable
private fun DropdownMenuContent(
    scope: CoroutineScope,
    conversationId: String,
    participant: ConversationParticipantDto,
    showMuteSubmenu: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    mutedUntil: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isBlocked: MutableState<Boolean>,
    isUnblocking: MutableState<Boolean>,
    isConfirmingBlock: MutableState<Boolean>,
) {
    // Resets both flags, so every action that completes a choice also leaves the submenu.
    fun close() {
        showMenu.value = false
        showMuteSubmenu.value = false
    }

    fun setMuted(until: String?) {
        // Kept so a failed request can restore the earlier value, for example back to null when
        // muting an unmuted chat fails.
        val previous = mutedUntil.value
        mutedUntil.value = until // оптимистично
        // The request runs in the caller's scope, so the menu can close before it completes.
        scope.launch {
            try {
                apiCall { muteConversation(conversationId, until) }
            } catch (e: Exception) {
                mutedUntil.value = previous
                errorMessage.value = e.message
            }
        }
    }

    fun unblock() {
        scope.launch {
            // Set inside the coroutine and cleared in finally, so the unblock item stays disabled
            // while a request runs, even when it fails.
            isUnblocking.value = true
            try {
                apiCall { unblockParticipant(participant) }
                // Reached only when the call returns normally; unlike muting, blocked state is not
                // changed ahead of the server.
                isBlocked.value = false
            } catch (e: Exception) {
                errorMessage.value = e.message
            } finally {
                isUnblocking.value = false
            }
        }
    }

    // While the submenu flag is set, the duration choices replace the normal items and the early
    // return skips those.
    if (showMuteSubmenu.value) {
        MuteDuration.entries.forEach { duration ->
            DropdownMenuItem(
                text = { Text(stringResource(duration.labelRes)) },
                onClick = {
                    close()
                    setMuted(duration.untilIso())
                },
            )
        }
        return
    }
    // A null mutedUntil means not muted, which is also what unmuting sends.
    if (mutedUntil.value == null) {
        // Does not close the menu: setting the flag recomposes this same menu with the durations
        // listed instead.
        DropdownMenuItem(text = { Text(stringResource(R.string.chat_mute)) }, onClick = { showMuteSubmenu.value = true })
    } else {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.chat_unmute)) },
            onClick = {
                close()
                setMuted(null)
            },
        )
    }
    if (isBlocked.value) {
        // Disabled while isUnblocking is true, that is while an earlier unblock request is still
        // running.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.contact_info_unblock_action)) },
            enabled = !isUnblocking.value,
            onClick = {
                close()
                unblock()
            },
        )
    } else {
        // Blocking makes no request here: it only raises isConfirmingBlock, leaving the next step
        // to code that reads that flag.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.block_user_action)) },
            onClick = {
                close()
                isConfirmingBlock.value = true
            },
        )
    }
}
