/*
 * Shows the user's blocked accounts as a paged list from the block API and lets each one be
 * unblocked. BlockedUsersScreen keeps the loaded entries and the next-page cursor in remembered
 * state. fetch appends one page: first from a launched effect, then from the load-more item. Each
 * BlockedUserRow calls the unblock endpoint itself and calls back only on success, so the screen
 * then drops that entry from its list.
 */
package com.ixronex.oriko.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.ixronex.oriko.R
import com.ixronex.oriko.network.ApiException
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.BlockedUserDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Spacing

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockedUsersScreen(onBack: () -> Unit) {
    // Entries from every fetched page, in server order. Unblocking removes items locally without
    // fetching again.
    var blocks by remember { mutableStateOf<List<BlockedUserDto>>(emptyList()) }
    // Cursor for the next page. It is null before the first load and after a page returns none,
    // and the load-more item appears only while it is non-null.
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Set once the first fetch ends, whether it worked or not. After that, an empty list shows the
    // empty state instead of the spinner.
    var hasLoaded by remember { mutableStateOf(false) }

    // Loads the page before the given cursor and keeps the result only if that cursor still equals
    // nextCursor. The first load passes null while nextCursor is still null, so it passes the
    // check. An ApiException leaves all state unchanged.
    suspend fun fetch(before: String? = null) {
        try {
            val page = apiCall { ServiceLocator.blockApi.blocked(before = before) }
            // A second tap's fetch for the same cursor finds the page already appended.
            if (nextCursor != before) return
            blocks = blocks + page.blocks
            nextCursor = page.nextCursor
        } catch (e: ApiException) {}
    }

    // The Unit key never changes, so this runs once each time the screen enters composition.
    // isLoading covers only this first fetch, not later pages.
    LaunchedEffect(Unit) {
        isLoading = true
        fetch()
        isLoading = false
        hasLoaded = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.blocked_users_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.blocked_users_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters. The spinner wins while the first load runs, the empty state needs
            // hasLoaded, and every other case shows the list.
            when {
                isLoading && blocks.isEmpty() -> LoadingState(Modifier.align(Alignment.Center))
                hasLoaded && blocks.isEmpty() -> EmptyState(
                    title = stringResource(R.string.blocked_users_empty),
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // userId is the item key, so it must be unique across all loaded pages.
                    items(
                        blocks,
                        key = { it.userId },
                    ) { dto ->
                        BlockedUserRow(
                            dto = dto,
                            onUnblock = {
                                blocks = blocks.filterNot { it.userId == dto.userId }
                            },
                        )
                    }
                    if (nextCursor != null) {
                        item {
                            // This scope belongs to the footer item, so a pending page load is
                            // cancelled if the item leaves composition, for example when it is
                            // scrolled away.
                            val loadScope = rememberCoroutineScope()
                            TextButton(
                                onClick = {
                                    val cursor = nextCursor
                                    loadScope.launch {
                                        // Passes the cursor read at tap time, not at completion.
                                        // fetch can then tell whether another load has already
                                        // moved nextCursor on.
                                        fetch(cursor)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("...") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BlockedUserRow(
    dto: BlockedUserDto,
    onUnblock: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Disables the button while the request runs. It stays true after success because the row is
    // then removed from the list.
    var isUnblocking by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = dto.displayName,
            seed = dto.userId,
            size = AvatarSize.Medium,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = Spacing.sm),
        ) {
            Text(dto.displayName, style = MaterialTheme.typography.bodyLarge)
            dto.username?.let {
                Text(
                    text = "@$it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        TextButton(
            onClick = {
                isUnblocking = true
                scope.launch {
                    try {
                        apiCall { ServiceLocator.blockApi.unblock(dto.userId) }
                        // Runs only after the server call returns without an exception.
                        onUnblock()
                    } catch (e: ApiException) {
                        // Re-enables the button so the user can retry; the entry stays in the
                        // list.
                        isUnblocking = false
                    }
                }
            },
            enabled = !isUnblocking,
        ) {
            Text(stringResource(R.string.secrets_action_unblock))
        }
    }
}
