/*
 * Shows the user's pending message requests and follow requests on one screen, with two chips that
 * switch between the lists. Each list, its loading flag and its error text come from its own
 * controller as observed state, and both controllers start loading together when the screen first
 * composes. Accept and decline taps launch the matching controller call in a coroutine tied to the
 * screen, and the outcome shows up through those observed values. A successfully accepted message
 * request sets a one-shot conversation value, which the screen passes to its caller and then
 * clears.
 */
package com.ixronex.oriko.ui.requests

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.FollowRequestDto
import com.ixronex.oriko.network.dto.MessageRequestDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.theme.AvatarSize
import kotlinx.coroutines.launch

/**
 * Incoming requests screen.
 *
 * Lists pending [MessageRequestDto]s and [FollowRequestDto]s in two
 * tabs and lets the user accept or decline each one. An accepted
 * message request hands the resulting conversation to [onAccepted].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageRequestsScreen(
    currentUserId: String,
    onBack: () -> Unit,
    onAccepted: (ConversationDto) -> Unit,
) {
    // This scope is cancelled when the screen leaves composition, so any accept or reject calls
    // still running at that point are cancelled with it.
    val scope = rememberCoroutineScope()
    // The controller is built once and kept across recompositions because remember has no keys. A
    // currentUserId that changes after the first composition does not reach it.
    val controller = remember {
        MessageRequestsController(
            requestsApi = ServiceLocator.requestsApi,
            conversationsApi = ServiceLocator.conversationsApi,
            conversationKeyStore = ServiceLocator.conversationKeyStore,
            currentUserId = currentUserId,
        )
    }
    // Follow requests are shown on the same screen under a second tab.
    val followController = remember {
        // The username is read once, when the controller is built, and is null whenever
        // authTokenStore has no user.
        FollowRequestsController(
            profilesApi = ServiceLocator.profilesApi,
            currentUsername = ServiceLocator.authTokenStore.user?.username,
        )
    }
    // This state lives only in memory for the composition, so the screen opens on the messages tab
    // each time it is composed again from scratch.
    var activeTab by remember {
        mutableStateOf(RequestsTab.MESSAGES)
    }

    // No initial value is passed to collectAsState, so each source has a current value that can be
    // read straight away. Each change it publishes recomposes the screen.
    val requests by controller.requests.collectAsState()
    val isLoading by controller.isLoading.collectAsState()
    val messageError by controller.errorMessage.collectAsState()
    // This holds a value only after an accept has produced a conversation, and only until
    // consumeAcceptedConversation is called.
    val accepted by controller.acceptedConversation.collectAsState()
    val followRequests by followController.requests.collectAsState()
    val isFollowLoading by followController.isLoading.collectAsState()
    val followError by followController.errorMessage.collectAsState()

    // Both controllers are remembered, so these keys stay the same and the effect starts once per
    // composition. Two child launches let the two loads run at the same time rather than one after
    // the other.
    LaunchedEffect(controller, followController) {
        launch { controller.load() }
        launch { followController.load() }
    }

    // Hand the freshly-anchored conversation off to the parent the
    // first time it appears, then drop the buffer.
    LaunchedEffect(accepted) {
        // Calling onAccepted before consumeAcceptedConversation hands the conversation to the
        // caller before the controller's buffer is cleared. A null value skips both calls.
        accepted?.let { conversation ->
            onAccepted(conversation)
            controller.consumeAcceptedConversation()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.requests_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // The chips only change activeTab. Both controllers keep their lists, so switching
            // tabs does not load anything again.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                FilterChip(
                    selected = activeTab == RequestsTab.MESSAGES,
                    onClick = { activeTab = RequestsTab.MESSAGES },
                    label = { Text(stringResource(R.string.requests_tab_messages)) },
                    modifier = Modifier.padding(end = 8.dp),
                )
                FilterChip(
                    selected = activeTab == RequestsTab.FOLLOWS,
                    onClick = { activeTab = RequestsTab.FOLLOWS },
                    label = { Text(stringResource(R.string.requests_tab_follows)) },
                )
            }
            // Only the active tab's content is composed. The other tab's flows are still collected
            // above, so its state stays up to date.
            when (activeTab) {
                RequestsTab.MESSAGES -> {
                    // The error line sits above the list and does not replace it, so rows that are
                    // already loaded stay visible.
                    messageError?.let { text ->
                        Text(
                            text = text,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                    }
                    Box(modifier = Modifier.fillMaxSize()) {
                        // With loading true and 0 items, the spinner shows. With loading true and
                        // 3 items, as during a refresh, only the list shows. With loading false
                        // and 0 items, the empty message shows. The LazyColumn is always composed
                        // on top and is simply empty when there are no items.
                        if (isLoading && requests.isEmpty()) {
                            LoadingState(modifier = Modifier.align(Alignment.TopCenter).padding(24.dp))
                        } else if (requests.isEmpty()) {
                            EmptyState(
                                title = stringResource(R.string.requests_empty),
                                modifier = Modifier.align(Alignment.TopCenter).padding(24.dp),
                            )
                        }
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Keying rows by id keeps each row tied to its request when another
                            // request leaves the list. LazyColumn rejects duplicate keys, so ids
                            // must be unique within the list.
                            items(requests, key = { it.id }) { request ->
                                MessageRequestRow(
                                    dto = request,
                                    onAccept = { scope.launch { controller.accept(request) } },
                                    onDecline = { scope.launch { controller.reject(request) } },
                                )
                            }
                        }
                    }
                }
                RequestsTab.FOLLOWS -> {
                    followError?.let { text ->
                        Text(
                            text = text,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                    }
                    Box(modifier = Modifier.fillMaxSize()) {
                        // This follows the same three cases as the messages tab, using the follow
                        // controller's loading flag and list.
                        if (isFollowLoading && followRequests.isEmpty()) {
                            LoadingState(modifier = Modifier.align(Alignment.TopCenter).padding(24.dp))
                        } else if (followRequests.isEmpty()) {
                            EmptyState(
                                title = stringResource(R.string.requests_follows_empty),
                                modifier = Modifier.align(Alignment.TopCenter).padding(24.dp),
                            )
                        }
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Follow requests are keyed by id as well, with the same uniqueness
                            // requirement.
                            items(followRequests, key = { it.id }) { request ->
                                FollowRequestRow(
                                    dto = request,
                                    onAccept = { scope.launch { followController.accept(request) } },
                                    onDecline = { scope.launch { followController.reject(request) } },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one message request as an avatar, the sender's name, a preview of the intro text and a
 * pair of accept and decline buttons. The row has no state and just forwards taps to the callbacks
 * it is given.
 */
@Composable
internal fun MessageRequestRow(
    dto: MessageRequestDto,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No avatarUrl is passed here, unlike in FollowRequestRow.
        Avatar(
            name = dto.sender.displayName,
            seed = dto.sender.userId,
            size = AvatarSize.Medium,
        )
        // With weight(1f), the text column takes whatever width is left after the avatar and the
        // buttons. The buttons keep their size at the end of the row, and long text is cut off
        // with an ellipsis instead.
        Column(
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f),
        ) {
            Text(
                text = dto.sender.displayName,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The intro preview is capped at two lines, while the name gets one.
            Text(
                text = dto.introText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier.padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Accept is a filled button in the primary colour and decline is an outlined one. Both
            // use the same content descriptions as the follow row.
            FilledIconButton(
                onClick = onAccept,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                Icon(imageVector = Icons.Filled.Check, contentDescription = stringResource(R.string.requests_accept_cd))
            }
            OutlinedIconButton(onClick = onDecline) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource(R.string.requests_reject_cd))
            }
        }
    }
}

/** Render one pending follow request with the same accept / decline
 *  button pattern as [MessageRequestRow]. */
@Composable
internal fun FollowRequestRow(
    dto: FollowRequestDto,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Here the requester's avatarUrl is passed along with the name and seed.
        Avatar(
            name = dto.requester.displayName,
            seed = dto.requester.userId,
            avatarUrl = dto.requester.avatarUrl,
            size = AvatarSize.Medium,
        )
        // The text column uses the same weight rule as MessageRequestRow, so the buttons stay at
        // the row's end.
        Column(
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f),
        ) {
            Text(
                text = dto.requester.displayName,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The username line appears only when a username is present, and the "@" prefix is
            // added here rather than taken from the data.
            dto.requester.username?.let { username ->
                Text(
                    text = "@$username",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Row(
            modifier = Modifier.padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons simply call the callbacks, and the caller decides which controller
            // method each one runs.
            FilledIconButton(
                onClick = onAccept,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                Icon(imageVector = Icons.Filled.Check, contentDescription = stringResource(R.string.requests_accept_cd))
            }
            OutlinedIconButton(onClick = onDecline) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource(R.string.requests_reject_cd))
            }
        }
    }
}
