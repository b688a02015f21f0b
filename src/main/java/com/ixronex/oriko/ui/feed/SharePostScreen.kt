/*
 * Lets the user share a post into an existing conversation, into a new chat with a user found by
 * search, or outside the app through the system share sheet. SharePostScreen loads the
 * conversation list once and shows either that list or ShareToUserSearchScreen, depending on the
 * searchingUsers flag. Every in-app share ends in shareTo, which sends a socket message carrying
 * the post id. shareWithNewChat first obtains a conversation from the API and then hands it to
 * shareTo. One targetInFlight state acts as a lock so only one share runs at a time, and one
 * errorMessage state collects failures from loading and from every share path.
 */
package com.ixronex.oriko.ui.feed

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.contacts.DeviceContacts
import com.ixronex.oriko.network.ApiException
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.realtime.MessageSendPayload
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.chats.displayTitle
import com.ixronex.oriko.ui.chats.PillTextField
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState
import com.ixronex.oriko.ui.theme.AvatarSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Shares the post with a user who may have no conversation yet. The lock holds the user's id
 * during the API call, then is released and retaken by shareTo with the conversation id for the
 * socket send.
 */
private fun shareWithNewChat(
    scope: CoroutineScope,
    targetInFlight: MutableState<String?>,
    context: Context,
    dto: PostDto,
    onShared: () -> Unit,
    errorMessage: MutableState<String?>,
    user: UserDto,
) {
    // A tap made while any share is running is dropped, not queued.
    if (targetInFlight.value != null) return
    targetInFlight.value = user.id
    scope.launch {
        try {
            // The device owner's own contact phone numbers are read here and passed, together with
            // the chosen user, to the conversation request.
            val myPhones = DeviceContacts.myContactPhones(context)
            val conversation = apiCall { shareWithNewChatConversation(user, myPhones) }.conversation
            // Release the lock so shareTo can claim it for the new conversation.
            targetInFlight.value = null
            // This works only because the lock was cleared on the line above, since shareTo
            // returns at once if it is still set. shareTo launches its own coroutine and handles
            // its own errors, so a failed send is reported there and never reaches the catch
            // below.
            shareTo(scope, targetInFlight, dto, onShared, errorMessage, conversation.id)
        } catch (e: Exception) {
            // Clearing the lock on failure lets the user pick another person right away.
            targetInFlight.value = null
            errorMessage.value =
                if (ApiException.isMessageRequestRequired(e)) {
                    context.getString(R.string.share_post_request_required)
                } else {
                    e.message
                }
        }
    }
}

/** Tap on a conversation row: shares the post into that conversation. */
internal class ShareTargetAction(
    private val dto: ConversationDto,
    private val scope: CoroutineScope,
    private val targetInFlight: MutableState<String?>,
    private val post: PostDto,
    private val onShared: () -> Unit,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Forwards to shareTo with this row's conversation id and the shared screen state held in the
     * fields.
     */
    override fun invoke() = shareTo(scope, targetInFlight, post, onShared, errorMessage, dto.id)
}

/**
 * Sends the post into a conversation as a shared-post message over the realtime socket, guarded by
 * the same lock as shareWithNewChat.
 */
private fun shareTo(
    scope: CoroutineScope,
    targetInFlight: MutableState<String?>,
    dto: PostDto,
    onShared: () -> Unit,
    errorMessage: MutableState<String?>,
    conversationId: String,
) {
    if (targetInFlight.value != null) return
    // Storing the conversation id, not just a flag, records which target is being shared to.
    targetInFlight.value = conversationId
    scope.launch {
        try {
            // A fresh random client message id is generated on every call, so a retry after a
            // failure sends a new id.
            ServiceLocator.socketClient.send(
                MessageSendPayload(
                    conversationId = conversationId,
                    clientMessageId = UUID.randomUUID().toString(),
                    sharedPostId = dto.id,
                ),
            )
            // Runs only when send returns without throwing, inside the launched coroutine.
            onShared()
        } catch (e: Exception) {
            errorMessage.value = e.message
        } finally {
            // The lock is cleared on both success and failure, so a failed send can be retried.
            targetInFlight.value = null
        }
    }
}

/**
 * Hosts the whole share flow. It shows a spinner until the first load finishes, then a list with a
 * people-search button, the post's link and one row per conversation. While searchingUsers is true
 * it shows the user search screen in place of all of that.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharePostScreen(
    post: PostDto,
    currentUserId: String,
    onBack: () -> Unit,
    onShared: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val conversations = remember { mutableStateOf<List<ConversationDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Null means idle; otherwise it holds the id of the user or conversation whose share is
    // running.
    val targetInFlight = remember { mutableStateOf<String?>(null) }
    // The remembered state lives in this composable, so conversations, errors and the lock survive
    // switching to the search screen and back.
    val searchingUsers = remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once per entry into composition. It is declared above the
    // early return below, so it stays in composition while the search screen shows and does not
    // refetch on return.
    LaunchedEffect(Unit) {
        isLoading.value = true
        try {
            conversations.value = apiCall { fetchConversations() }.conversations
        } catch (e: Exception) {
            // Load errors share errorMessage with share errors. The list still renders, with no
            // conversation rows.
            errorMessage.value = e.message
        } finally {
            isLoading.value = false
        }
    }

    // The link is built from the post id alone.
    val postUrl = "https://web.share.example/p/${post.id}"

    // The search screen replaces the whole Scaffold. Its back action only clears the flag, which
    // brings this list back with its loaded data.
    if (searchingUsers.value) {
        ShareToUserSearchScreen(
            isBusy = targetInFlight.value != null,
            errorMessage = errorMessage.value,
            onBack = { searchingUsers.value = false },
            onSelect = { user ->
                shareWithNewChat(scope, targetInFlight, context, post, onShared, errorMessage, user)
            },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.share_post_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            when {
                // Conversations start empty and load once, so this branch covers the initial load.
                // A refetch would keep showing the existing list instead.
                isLoading.value && conversations.value.isEmpty() -> {
                    LoadingState(modifier = Modifier.align(Alignment.Center))
                }
                else -> {
                    LazyColumn(Modifier.fillMaxSize()) {
                        item {
                            TextButton(
                                onClick = { searchingUsers.value = true },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                            ) {
                                Icon(Icons.Default.PersonSearch, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.share_post_search_people))
                            }
                        }
                        // The post's web link, with a button to share it outside the app.
                        item {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            ) {
                                // Read-only and with an ignored onValueChange, so the field only
                                // displays the link.
                                PillTextField(
                                    value = postUrl,
                                    onValueChange = {},
                                    placeholder = null,
                                    modifier = Modifier.fillMaxWidth(),
                                    readOnly = true,
                                    singleLine = true,
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    TextButton(onClick = { shareOutsideApp(context, postUrl) }) {
                                        Text(stringResource(R.string.share))
                                    }
                                }
                            }
                        }
                        val targets = conversations.value
                        // targets is read once, so the item count and the key lookup on the next
                        // line use the same list.
                        val targetItem = SharePostScreenItemContent(targets, currentUserId, scope, post, onShared, targetInFlight, errorMessage)
                        items(targets.size, key = ItemKeyFunction(ConversationDto::id, targets)) { index -> targetItem(this, index) }
                        // Shown only after loading has finished with no conversations. The search
                        // button and link items stay above it.
                        if (conversations.value.isEmpty() && !isLoading.value) {
                            item {
                                EmptyState(stringResource(R.string.chats_title))
                            }
                        }
                    }
                }
            }
            // Drawn last in the Box, so the error overlays the bottom of the list.
            errorMessage.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Wraps a plain-text ACTION_SEND in a chooser with a null title. The system chooser always appears
 * instead of a default app being used.
 */
private fun shareOutsideApp(
    context: Context,
    postUrl: String,
) {
    val send =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, postUrl)
        }
    context.startActivity(Intent.createChooser(send, null))
}

/**
 * Searches users and reports the chosen one through onSelect. isBusy comes from the parent's lock
 * and disables every row while any share runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShareToUserSearchScreen(
    onBack: () -> Unit,
    isBusy: Boolean,
    errorMessage: String?,
    onSelect: (UserDto) -> Unit,
) {
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<UserDto>>(emptyList()) }

    // Keyed on the query, so each edit cancels the previous run, including its delay. For example,
    // typing "an" and then "ann" within 300 ms cancels the "an" search, and only "ann" reaches the
    // API.
    LaunchedEffect(query.value) {
        // Trimming means that " a " counts as one character and does not search.
        val q = query.value.trim()
        // Too short to search: clear results.
        if (q.length < 2) {
            results.value = emptyList()
            return@LaunchedEffect
        }
        // Debounce typing before hitting the API.
        delay(300L)
        results.value =
            try {
                apiCall { searchUsersForShare(q) }.users
            } catch (_: Exception) {
                // A failed search looks the same as no matches: an empty list and, for queries of
                // two or more characters, the not-found message.
                emptyList()
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.share_post_search_people)) },
                navigationIcon = { ShareToUserSearchBackButton(onBack) },
            )
        },
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            PillTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = stringResource(R.string.share_post_search_placeholder),
                modifier = Modifier.padding(16.dp),
            )
            Box(Modifier.fillMaxSize()) {
                when {
                    // Older results are not cleared when the query changes. So with no earlier
                    // results, a valid query shows "no one found" during the 300 ms wait and the
                    // request, and a changed query keeps showing the previous matches until new
                    // ones arrive.
                    results.value.isEmpty() -> {
                        EmptyState(
                            title =
                                if (query.value.trim().length < 2) {
                                    stringResource(R.string.feed_min_chars_hint)
                                } else {
                                    stringResource(R.string.feed_no_one_found)
                                },
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
                // Shares the Box with the empty state. The two never show content at the same
                // time, because the list has items only when the empty state is hidden.
                LazyColumn(Modifier.fillMaxSize()) {
                    items(results.value, key = { it.id }) { user ->
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !isBusy, onClick = remember(onSelect, user) { ShareUserSelectAction(onSelect, user) })
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(
                                name = user.displayName,
                                seed = user.id,
                                avatarUrl = user.avatarUrl,
                                size = AvatarSize.Medium,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = user.displayName,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // isBusy is one flag for the whole screen, so every row shows a
                            // spinner while any share runs, not only the tapped one.
                            if (isBusy) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                    }
                }
                // This is the parent's error, so failures from shareWithNewChat appear here while
                // the search screen is open.
                errorMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A back-arrow icon with no content description, held as a composable lambda value.
 */
internal val ShareBackIconContent: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }

/**
 * Draws one conversation target. The title comes from displayTitle with the current user's id, and
 * the avatar is seeded with the conversation id. enabled and isBusy are separate, so a row can be
 * disabled without showing a spinner.
 */
@Composable
internal fun ShareTargetRow(
    dto: ConversationDto,
    currentUserId: String,
    isBusy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    val title = dto.displayTitle(ctx, currentUserId)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = title,
            seed = dto.id,
            size = AvatarSize.Medium,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The spinner is shown only when the caller marks this row busy; the row itself never
        // reads the lock.
        if (isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
