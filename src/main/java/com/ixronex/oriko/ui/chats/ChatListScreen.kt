/*
 * Shows the signed-in user's conversations as a searchable, pull-to-refresh list with an inbox
 * badge and a per-row long-press menu. ChatListScreen builds a ChatListController from
 * ServiceLocator, starts it, and renders the conversations and isLoading flows it exposes. It also
 * fetches two request counts and keeps them current from socket events. Row actions reach the
 * controller through coroutines launched in the screen's scope, while navigation goes out through
 * the caller's lambdas. Picking "block" in a row sets blockTarget, which swaps the whole screen
 * for BlockUserScreen until that flow finishes.
 */
package com.ixronex.oriko.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.ConversationParticipantDto
import com.ixronex.oriko.realtime.SocketEvent
import com.ixronex.oriko.ui.support.BlockUserScreen
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Radius
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * Chat list with a search field, a compose menu in the top bar and a long-press menu per
 * row (mute / delete / block). [onOpenChat] / [onNewConversation] navigate; [bottomBar]
 * is hosted by the caller.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ChatListScreen(
    currentUserId: String,
    onOpenChat: (ConversationDto) -> Unit,
    onNewConversation: (isGroup: Boolean) -> Unit,
    onOpenMessageRequests: () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
) {
    // The controller is remembered without keys, so it is built once per entry into composition. A
    // later change to currentUserId does not give a new controller, though the filtering and rows
    // below do read the new value.
    val controller = remember {
        ChatListController(
            ServiceLocator.conversationsApi,
            ServiceLocator.socketClient,
            ServiceLocator.messageCrypto,
            currentUserId,
            ServiceLocator.chatCacheStore,
        )
    }
    // Coroutines launched here for load, mute and delete are tied to this composition and are
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on the controller, so start runs once for each controller instance, not on every
    // recomposition. The dispose block is empty, so leaving composition makes no call on the
    // controller.
    DisposableEffect(controller) {
        controller.start()
        onDispose {}
    }
    // Both flows are collected as Compose state, so each emission from the controller recomposes
    // the list, the spinner and the refresh indicator.
    val conversations by controller.conversations.collectAsState()
    val isLoading by controller.isLoading.collectAsState()

    // searchActive decides whether the search field is shown. query holds its text and is cleared
    // whenever search closes.
    var searchActive by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val trimmedQuery = query.trim()
    // Filtering runs on every recomposition against the localized title. A blank or
    // whitespace-only query shows everything. For example, "  al " trims to "al" and matches a
    // title "Alice" regardless of case.
    val filtered = if (trimmedQuery.isEmpty()) {
        conversations
    } else {
        conversations.filter { it.displayTitle(context, currentUserId).contains(trimmedQuery, ignoreCase = true) }
    }

    // Badge: pending incoming message requests; keeps the previous count on failure.
    var requestCount by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the fetch runs once each time the screen enters composition. The try
    // expression's value is what gets assigned.
    LaunchedEffect(Unit) {
        requestCount = try {
            apiCall { ServiceLocator.requestsApi.incoming() }.requests.size
        } catch (e: Exception) {
            requestCount
        }
    }
    // Badge: pending follow requests for the current user.
    var followRequestCount by remember { mutableIntStateOf(0) }
    // Two calls run in sequence because the follow-request endpoint needs the profile id, which is
    // looked up from the stored username. With no stored user the effect exits early and the count
    // stays 0.
    LaunchedEffect(Unit) {
        val username = ServiceLocator.authTokenStore.user?.username ?: return@LaunchedEffect
        try {
            val profileId = apiCall { ServiceLocator.profilesApi.profile(username) }.profile.id
            followRequestCount = apiCall { ServiceLocator.profilesApi.followRequests(profileId) }.requests.size
        } catch (e: Exception) {
            // The badge simply stays at its previous value.
        }
    }
    // Real-time updates for the request badge.
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is composed. Events only adjust the count
        // fetched above and never refetch it. Cancels are clamped at zero: from 1, two cancels
        // give 0 and then stay at 0.
        ServiceLocator.socketClient.events.collect { event ->
            when (event) {
                is SocketEvent.MessageRequestCreated -> requestCount++
                is SocketEvent.MessageRequestCanceled -> requestCount = maxOf(0, requestCount - 1)
                else -> {}
            }
        }
    }

    // Controls only the top-bar compose menu, separate from each row's own menu state.
    var showCompose by remember { mutableStateOf(false) }

    // Non-null while the block flow is open for a participant picked from a row menu.
    var blockTarget by remember { mutableStateOf<ConversationParticipantDto?>(null) }
    // While a block target is set, BlockUserScreen replaces the entire list UI. Both of its
    // callbacks clear the target, and a completed block also reloads the list so the change shows.
    blockTarget?.let { target ->
        BlockUserScreen(
            userId = target.userId,
            displayName = target.displayName,
            onBack = { blockTarget = null },
            onBlocked = {
                blockTarget = null
                scope.launch {
                    controller.load()
                }
            },
        )
        // The early return skips everything below, including the BackHandler and Scaffold. The
        // remembered state above it survives, so closing the block screen restores the same search
        // and counts.
        return
    }

    // Android back collapses the search bar.
    BackHandler(enabled = searchActive) {
        // Clearing the query as well means reopening search starts with the full list.
        searchActive = false
        query = ""
    }

    // The bottom bar is hosted by the caller, so the navigation-bar inset is excluded
    // from the content insets.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.chats_title)) },
                actions = {
                    val pendingTotal = requestCount + followRequestCount
                    IconButton(onClick = onOpenMessageRequests) {
                        // The inbox badge adds message requests and follow requests into one
                        // number. Tapping the button always calls onOpenMessageRequests.
                        BadgedBox(badge = {
                            if (pendingTotal > 0) {
                                // The badge appears only for a positive total. For example, 3 + 0
                                // shows "3", 80 + 25 = 105 shows "99+", and 0 shows no badge.
                                Badge { Text(if (pendingTotal > 99) "99+" else pendingTotal.toString()) }
                            }
                        }) {
                            Icon(
                                imageVector = Icons.Filled.Inbox,
                                contentDescription = stringResource(R.string.message_requests_title),
                            )
                        }
                    }
                    IconButton(onClick = { searchActive = !searchActive; if (!searchActive) query = "" }) {
                        // The same button opens and closes search. Closing also empties the query
                        // so the filter drops away, and the icon flips between Search and Close.
                        Icon(
                            imageVector = if (searchActive) Icons.Filled.Close else Icons.Filled.Search,
                            contentDescription = stringResource(R.string.search),
                        )
                    }
                    Box {
                        // The Box wraps the button so the dropdown opens anchored to it.
                        IconButton(onClick = { showCompose = true }) {
                            Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.new_conversation))
                        }
                        // Each item hides the menu before navigating, so it is closed if this
                        // screen is shown again.
                        DropdownMenu(expanded = showCompose, onDismissRequest = { showCompose = false }) {
                            // Passes false to onNewConversation for a one-to-one chat.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.profile_private_send)) },
                                leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                                onClick = {
                                    showCompose = false
                                    onNewConversation(false)
                                },
                            )
                            // Passes true to onNewConversation for a group.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.profile_create_group)) },
                                leadingIcon = { Icon(Icons.Filled.Group, contentDescription = null) },
                                onClick = {
                                    showCompose = false
                                    onNewConversation(true)
                                },
                            )
                        }
                    }
                },
            )
        },
        bottomBar = bottomBar,
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.navigationBars),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The field exists only while search is active, so its FocusRequester and focus effect
            // are created fresh on every opening.
            if (searchActive) {
                val searchFocus = remember { FocusRequester() }
                // Requests focus once per opening so typing can start at once. The field must
                // already carry the focusRequester modifier by then, which it does within the same
                // composition.
                LaunchedEffect(Unit) { searchFocus.requestFocus() }
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.search), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    shape = RoundedCornerShape(percent = 50),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.lg, vertical = Spacing.sm)
                        .focusRequester(searchFocus),
                )
            }

            // Only the list below the search field pulls to refresh.
            PullToRefreshBox(
                isRefreshing = isLoading && conversations.isNotEmpty(),
                onRefresh = {
                    scope.launch {
                        // The refresh indicator turns on only while loading with a non-empty list.
                        // A load from an empty list shows the centered spinner below instead of
                        // the pull indicator.
                        controller.load()
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // Branch order matters. The spinner wins while loading with nothing to show, and
                // the empty text appears only when there are no conversations at all. When a query
                // matches nothing but conversations exist, the else branch shows an empty
                // LazyColumn rather than the empty message.
                when {
                    filtered.isEmpty() && isLoading -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                    conversations.isEmpty() -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(stringResource(R.string.empty_conversations))
                    }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = Spacing.sm, vertical = Spacing.xs),
                    ) {
                        // Rows are keyed by conversation id, so each row's remembered menu state
                        // stays with its conversation when the list reorders or is filtered. Mute
                        // and delete run in the screen scope and go through the controller, which
                        // owns the list.
                        items(filtered, key = { it.id }) { dto ->
                            ConversationRow(
                                dto = dto,
                                currentUserId = currentUserId,
                                onClick = { onOpenChat(dto) },
                                onMute = { until -> scope.launch { controller.setMuted(dto.id, until) } },
                                onDelete = { forEveryone -> scope.launch { controller.delete(dto.id, forEveryone) } },
                                onBlock = { blockTarget = it },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One chat-list row: avatar, title (with a muted icon) and last-message preview, plus the
 * time and an unread badge on the right.
 *
 * Long-press opens a two-level menu: mute / unmute, delete (for me / for everyone) and,
 * in a one-to-one chat, block. The system account chat only offers mute / unmute.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun ConversationRow(
    dto: ConversationDto,
    currentUserId: String,
    onClick: () -> Unit,
    onMute: (String?) -> Unit,
    onDelete: (forEveryone: Boolean) -> Unit,
    onBlock: (ConversationParticipantDto) -> Unit,
) {
    // Everything shown in the row comes from the DTO and the current user id. Nothing here is
    // fetched.
    val context = LocalContext.current
    val title = dto.displayTitle(context, currentUserId)
    val preview = dto.lastMessagePreview(context)
    // One unread message is enough to make the title bold, emphasize the preview and time, and
    // show the count badge.
    val hasUnread = dto.unreadCount > 0
    // Any non-null mutedUntil counts as muted here. The same flag picks between the Unmute item
    // and the Mute submenu.
    val isMuted = dto.mutedUntil != null
    // System-account chats get a reduced menu (see the ROOT branch).
    val isSystem = dto.isSystemAccountChat(currentUserId)

    // null = menu closed.
    var menuLevel by remember { mutableStateOf<RowMenuLevel?>(null) }

    // The Box stacks the row and its dropdown, so the menu anchors to this row.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = { menuLevel = RowMenuLevel.ROOT },
                )
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title and conversation id are passed along with the avatar URL chosen for the
            // current user.
            Avatar(
                name = title,
                seed = dto.id,
                avatarUrl = dto.displayAvatarUrl(currentUserId),
                size = AvatarSize.Large,
            )
            Spacer(Modifier.width(Spacing.md))

            // Title + preview column.
            Column(modifier = Modifier.weight(1f)) {
                // weight(1f, fill = false) lets a long title shrink and ellipsize while the muted
                // icon sits right after the text instead of being pushed to the far edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (hasUnread) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Muted indicator beside the title.
                    if (isMuted) {
                        // It is 14dp with a small start gap so it lines up with the title text.
                        Icon(
                            imageVector = Icons.Filled.NotificationsOff,
                            contentDescription = stringResource(R.string.chat_list_muted_cd),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .padding(start = Spacing.xs + 2.dp)
                                .size(14.dp),
                        )
                    }
                }
                // The preview is always one line. Its color and weight follow the same unread flag
                // as the title.
                Text(
                    text = preview,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (hasUnread) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (hasUnread) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(Modifier.width(Spacing.sm))

            // Right-aligned time + unread badge.
            Column(horizontalAlignment = Alignment.End) {
                // The time is shown only when there is a last message. A conversation without one
                // has no time on the right.
                dto.lastMessage?.let { last ->
                    Text(
                        text = formatMessageTime(last.createdAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (hasUnread) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (hasUnread) FontWeight.Bold else FontWeight.Normal,
                    )
                }
                // The badge is at least 22dp square with a fully rounded shape. Longer counts grow
                // it sideways into a pill through the horizontal padding.
                if (hasUnread) {
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(percent = 50))
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above 99 use a capped string resource. For example, 100 shows
                        // that label and 42 shows "42".
                        Text(
                            text = if (dto.unreadCount > 99) stringResource(R.string.chat_list_unread_count_99_plus) else dto.unreadCount.toString(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

        }

        // Long-press menu: the root action list, then a mute-duration or delete-scope sub-list.
        val popupShape = RoundedCornerShape(Radius.Medium)
        // A single popup serves every level. Changing menuLevel swaps its contents in place, and
        // setting it to null closes it.
        DropdownMenu(
            expanded = menuLevel != null,
            onDismissRequest = { menuLevel = null },
            offset = DpOffset(16.dp, 0.dp),
            shape = popupShape,
        ) {
            // MUTE and DELETE each start with a Back item that returns to ROOT without closing the
            // popup.
            when (menuLevel) {
                RowMenuLevel.MUTE -> {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chats_back)) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
                        onClick = { menuLevel = RowMenuLevel.ROOT },
                    )
                    // One item per MuteDuration entry, in declaration order. Each passes the ISO
                    // time from untilIso to onMute, while unmuting passes null.
                    MuteDuration.entries.forEach { duration ->
                        DropdownMenuItem(
                            text = { Text(muteDurationLabel(duration)) },
                            onClick = {
                                menuLevel = null
                                onMute(duration.untilIso())
                            },
                        )
                    }
                }
                // Reached only from ROOT for chats that are not system chats.
                RowMenuLevel.DELETE -> {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chats_back)) },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
                        onClick = { menuLevel = RowMenuLevel.ROOT },
                    )
                    // "Delete for me" is always offered in this submenu and passes false to
                    // onDelete.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_delete_for_me)) },
                        onClick = {
                            menuLevel = null
                            onDelete(false)
                        },
                    )
                    // "Delete for everyone" is only offered when the caller may do it.
                    val canDeleteForAll = !dto.isGroup ||
                        dto.participants.firstOrNull { it.userId == currentUserId }?.let { me ->
                            me.isOwner || me.isAdmin
                        } == true
                    // One-to-one chats always allow it. In a group, the current user must be
                    // listed as owner or admin. A plain member, or a user missing from
                    // participants (null compared with true), does not get the item.
                    if (canDeleteForAll) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_delete_for_everyone)) },
                            onClick = {
                                menuLevel = null
                                onDelete(true)
                            },
                        )
                    }
                }
                // The menu starts here after a long press. Unmute acts at once, while Mute and
                // Delete open their submenus.
                RowMenuLevel.ROOT -> {
                    if (isMuted) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_unmute)) },
                            leadingIcon = { Icon(Icons.Filled.Notifications, contentDescription = null) },
                            onClick = {
                                menuLevel = null
                                onMute(null)
                            },
                        )
                    } else {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_mute)) },
                            leadingIcon = { Icon(Icons.Filled.NotificationsOff, contentDescription = null) },
                            onClick = { menuLevel = RowMenuLevel.MUTE },
                        )
                    }
                    // A system-account chat shows only the mute or unmute item, with no delete and
                    // no block.
                    if (!isSystem) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_delete)) },
                            leadingIcon = { Icon(Icons.Filled.DeleteOutline, contentDescription = null) },
                            onClick = { menuLevel = RowMenuLevel.DELETE },
                        )
                        // PM only: block the other participant from this menu.
                        if (!dto.isGroup) {
                            // Picks the first participant other than the current user. If there is
                            // none, the block item is left out.
                            val otherUser = dto.participants.firstOrNull { it.userId != currentUserId }
                            if (otherUser != null) {
                                // Sets the screen's blockTarget through onBlock, which replaces
                                // the list with the block flow.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.block_user_action)) },
                                    leadingIcon = { Icon(Icons.Filled.Block, contentDescription = null) },
                                    onClick = {
                                        menuLevel = null
                                        onBlock(otherUser)
                                    },
                                )
                            }
                        }
                    }
                }
                // The popup is collapsed, so there is nothing to render.
                null -> {}
            }
        }
    }
}

/**
 * ROOT is the first menu shown after a long press. MUTE and DELETE are the submenus reached from
 * it.
 */
private enum class RowMenuLevel { ROOT, MUTE, DELETE }

@Composable
private fun muteDurationLabel(duration: MuteDuration): String = stringResource(duration.labelRes)
