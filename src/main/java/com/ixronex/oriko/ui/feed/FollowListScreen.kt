/*
 * Shows a paged list of the followers of one profile, or of the profiles it follows, with a back
 * button and rows that open a profile when tapped. FollowListScreen keeps two result lists, a page
 * cursor and two loading flags in remembered state. A LaunchedEffect loads the first page through
 * fetch, and a load-more row at the end of the list calls fetch again with the saved cursor. fetch
 * appends each page to the list matching kind and stores the next cursor, so for a given kind only
 * one of the two lists gets filled. Each entry is drawn by UserRow, with its title taken from
 * displayName.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.FollowerSummaryDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Spacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowListScreen(
    profileId: String,
    kind: FollowListKind,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // Followers and followed profiles arrive as different DTO types, so each kind has its own
    // list, and the screen reads only the one matching kind.
    val followers = remember { mutableStateOf(listOf<FollowerSummaryDto>()) }
    val profiles = remember { mutableStateOf(listOf<PublicProfileDto>()) }
    // Null means there is no further page, which also removes the load-more row.
    val nextCursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Separates "not loaded yet" from "loaded and empty", so the empty state cannot appear before
    // the first page has returned.
    val loaded = remember { mutableStateOf(false) }

    // Runs again when profileId or kind changes, asking for the first page with before = null.
    // loading is reset even when the request fails, because fetch catches its own exceptions.
    LaunchedEffect(profileId, kind) {
        loading.value = true
        fetch(kind, profileId, followers, nextCursor, profiles, before = null)
        loading.value = false
        loaded.value = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (kind) {
                            FollowListKind.FOLLOWERS -> stringResource(R.string.followers)
                            FollowListKind.FOLLOWING -> stringResource(R.string.following)
                        }
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // The spinner shows only while nothing is listed yet. Later pages don't touch
                // loading, so rows already shown stay on screen during load-more.
                loading.value && followers.value.isEmpty() && profiles.value.isEmpty() ->
                    LoadingState(modifier = Modifier.align(Alignment.Center))
                // Example: the first page returns no followers and a null cursor, so loaded is
                // true, the list is empty and this branch shows the empty message.
                loaded.value && followers.value.isEmpty() && profiles.value.isEmpty() ->
                    EmptyState(stringResource(R.string.follow_list_empty), modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    when (kind) {
                        // Rows are keyed by userId and open the profile by username when present,
                        // falling back to userId otherwise.
                        FollowListKind.FOLLOWERS -> items(followers.value, key = { it.userId }) { row ->
                            UserRow(
                                title = displayName(row.displayName, row.username),
                                handle = row.username,
                                avatarUrl = row.avatarUrl,
                                onClick = { onOpenProfile(row.username ?: row.userId) },
                            )
                        }
                        // Rows are keyed by id and open the profile by username, passed here with
                        // no fallback.
                        FollowListKind.FOLLOWING -> items(profiles.value, key = { it.id }) { row ->
                            UserRow(
                                title = displayName(row.displayName, row.username),
                                handle = row.username,
                                avatarUrl = row.avatarUrl,
                                onClick = { onOpenProfile(row.username) },
                            )
                        }
                    }
                    // The button exists only while a cursor is held, so it disappears both after
                    // the last page and while a page is loading.
                    if (nextCursor.value != null) {
                        item {
                            // The scope is tied to this item's composition, so a request launched
                            // from it belongs to the load-more row.
                            val scope = rememberCoroutineScope()
                            // Clearing nextCursor before launching hides the button, so a second
                            // tap cannot ask for the same page again. Example: cursor "c1" becomes
                            // null, then fetch sets it to the new page's cursor, or back to "c1"
                            // if the request fails.
                            TextButton(
                                onClick = {
                                    val cursor = nextCursor.value
                                    nextCursor.value = null
                                    scope.launch {
                                        // The saved cursor goes in as before, so the page after
                                        // the last loaded one is appended.
                                        fetch(kind, profileId, followers, nextCursor, profiles, cursor)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().padding(Spacing.md),
                            ) { Text(stringResource(R.string.common_load_more)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads one page for kind into the matching list and replaces nextCursor with the page's cursor. A
 * null before asks for the first page. On any exception the list stays as it was and nextCursor
 * goes back to before, which the load-more button cleared.
 */
private suspend fun fetch(
    kind: FollowListKind,
    profileId: String,
    followers: MutableState<List<FollowerSummaryDto>>,
    nextCursor: MutableState<String?>,
    profiles: MutableState<List<PublicProfileDto>>,
    before: String?,
) {
    try {
        when (kind) {
            FollowListKind.FOLLOWERS -> {
                // Any exception thrown from apiCall is caught below, which leaves followers
                // unchanged.
                val page = apiCall { ServiceLocator.profilesApi.followers(profileId, before) }
                // Pages are concatenated in arrival order rather than replacing the list, so
                // earlier rows stay in place.
                followers.value = followers.value + page.followers
                nextCursor.value = page.nextCursor
            }
            FollowListKind.FOLLOWING -> {
                val page = apiCall { ServiceLocator.profilesApi.following(profileId, before) }
                profiles.value = profiles.value + page.profiles
                nextCursor.value = page.nextCursor
            }
        }
    } catch (e: Exception) {
        // Soft fail — UI keeps current list, and the cursor comes back for another try.
        nextCursor.value = before
    }
}

/** The display name, or the handle when the name is blank. */
internal fun displayName(displayName: String, username: String?): String =
    displayName.ifBlank { username.orEmpty() }

@Composable
internal fun UserRow(
    title: String,
    handle: String?,
    avatarUrl: String?,
    onClick: (() -> Unit)?,
) {
    // clickable is applied before padding, so taps land anywhere in the row including its padded
    // area; with a null onClick the modifier chain is left unchanged.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is passed to Avatar as both name and seed, so the shown name, not an id,
        // drives it.
        Avatar(name = title, seed = title, avatarUrl = avatarUrl, size = AvatarSize.Medium)
        Column(modifier = Modifier.padding(start = Spacing.sm)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // A null handle drops the second line entirely, while an empty one still shows a bare
            // "@".
            if (handle != null) {
                Text(
                    "@$handle",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
