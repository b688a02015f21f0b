/*
 * Draws the chat list's top-bar actions in order: an inbox button with a pending-requests badge, a
 * search toggle and an edit button that opens a compose dropdown. All state comes in as mutable
 * holders owned by the caller, and the buttons write straight into them. The dropdown and its
 * items share the showComposeMenu holder, so either side can close the menu.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

import com.ixronex.oriko.R
import com.ixronex.oriko.ui.theme.Radius

@Composable
internal fun RowScope.ChatListTopBarContent(
    onOpenMessageRequests: () -> Unit,
    pendingRequestsCount: MutableIntState,
    pendingFollowRequestsCount: MutableIntState,
    isSearching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showComposeMenu: MutableState<Boolean>,
    onNewConversation: (Boolean) -> Unit,
) {
    // Tapping the inbox only calls onOpenMessageRequests. The badge inside reads both counts
    // itself, so a change in either count updates it.
    IconButton(onClick = onOpenMessageRequests) {
        PendingRequestsBadge(
            messagesCount = pendingRequestsCount,
            followsCount = pendingFollowRequestsCount,
        )
    }
    // When the toggle goes from true to false, the query is reset. When it goes from false to
    // true, the old query is left as it is, and since closing already emptied it, search opens
    // blank.
    IconButton(onClick = {
        isSearching.value = !isSearching.value
        // Closing the search clears the query
        if (!isSearching.value) searchQuery.value = ""
    }) {
        // The icon swaps between Close and Search, but the content description stays the same in
        // both states.
        Icon(
            if (isSearching.value) Icons.Filled.Close else Icons.Filled.Search,
            contentDescription = stringResource(R.string.chat_list_search_cd),
        )
    }
    // Putting the button and the menu in one Box anchors the dropdown to the edit button.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { showComposeMenu.value = true }) {
            Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.new_chat_title))
        }
        // Visibility follows showComposeMenu alone. Tapping outside the menu sets it to false.
        DropdownMenu(
            expanded = showComposeMenu.value,
            onDismissRequest = { showComposeMenu.value = false },
            shape = RoundedCornerShape(Radius.Medium),
        ) {
            ComposeMenuContent(
                onNewConversation = onNewConversation,
                showComposeMenu = showComposeMenu,
            )
        }
    }
}

/** The inbox icon with the sum of pending message and follow requests; no badge at 0, "99+" above 99. */
@Composable
private fun PendingRequestsBadge(messagesCount: MutableIntState, followsCount: MutableIntState) {
    // For example, 3 message and 2 follow requests show "5", while 60 and 45 give 105 and show
    // "99+".
    val total = messagesCount.intValue + followsCount.intValue
    BadgedBox(badge = {
        if (total > 0) Badge { Text(if (total > 99) "99+" else total.toString()) }
    }) {
        Icon(Icons.Filled.Inbox, contentDescription = stringResource(R.string.chat_list_message_requests_cd))
    }
}
