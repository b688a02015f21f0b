/*
 * Shows the user's notifications and pending profile invitations, and routes a tapped notification
 * to the matching destination. The screen creates one NotificationsController from the service
 * locator's notifications and invitations APIs, starts the initial load once, and collects the
 * controller's notifications, invitations, loading and error flows. Those values drive a
 * pull-to-refresh list, a refresh indicator and an error line. The screen and openNotification
 * share one MutableState flag: while it is true, further taps are ignored and a thin progress bar
 * is shown. Rows turn each NotificationType into a localized sentence and show an unread marker.
 */
package com.ixronex.oriko.ui.feed

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.NotificationDto
import com.ixronex.oriko.network.dto.NotificationType
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.ui.chats.Avatar
import com.ixronex.oriko.ui.theme.AvatarSize
import com.ixronex.oriko.ui.theme.Radius
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onOpenPost: (PostDto) -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenChat: (ConversationDto) -> Unit,
    onOpenMessageRequests: () -> Unit,
) {
    // remember has no keys, so the same controller and its loaded state last for as long as this
    // screen stays in composition.
    val controller = remember {
        NotificationsController(
            ServiceLocator.notificationsApi,
            ServiceLocator.invitationsApi,
        )
    }

    val scope = rememberCoroutineScope()
    // Keyed on the controller, so the initial load starts once per controller and not on every
    // recomposition. It runs in the composition's coroutine scope, which is cancelled when the
    // screen leaves. That is why onDispose has nothing to clean up.
    DisposableEffect(controller) {
        scope.launch { loadInitialNotifications(controller) }
        onDispose {}
    }

    // The State objects are kept as well as the delegated values, because
    // NotificationsPullToRefreshContent takes the State holders while this function reads the
    // plain values.
    val notificationsState = controller.notifications.collectAsState()
    val invitationsState = controller.invitations.collectAsState()
    val isLoadingState = controller.isLoading.collectAsState()
    val notifications by notificationsState
    val invitations by invitationsState
    val isLoading by isLoadingState
    val error by controller.errorMessage.collectAsState()
    // This flag is shared with openNotification. It shows the progress bar below and blocks
    // overlapping opens.
    val isOpeningNotification = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.notifications_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The refresh indicator shows only when a load runs while something is already listed.
            // For example, isLoading true with both lists empty gives false, so the first load
            // does not show the pull indicator.
            PullToRefreshBox(
                isRefreshing = isLoading && (notifications.isNotEmpty() || invitations.isNotEmpty()),
                onRefresh = { scope.launch { loadRefreshedNotifications(controller) } },
                modifier = Modifier.fillMaxSize(),
            ) {
                if (isOpeningNotification.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                NotificationsPullToRefreshContent(
                    invitationsState, scope, controller, notificationsState, onOpenPost, onOpenProfile,
                    onOpenMessageRequests, onOpenChat, isLoadingState, isOpeningNotification,
                )
            }

            // A non-null error from the controller is drawn at the bottom centre, on top of the
            // list.
            error?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                )
            }
        }
    }
}

/**
 * Routes one tapped notification by its type, fetching data first where the destination needs it.
 * All work runs in the given scope, and isOpeningNotification is true for the whole attempt.
 */
internal fun openNotification(
    scope: CoroutineScope,
    isOpeningNotification: MutableState<Boolean>,
    onOpenPost: (PostDto) -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenMessageRequests: () -> Unit,
    onOpenChat: (ConversationDto) -> Unit,
    notification: NotificationDto,
) {
    // A tap that arrives while an earlier open is still marked as running is dropped.
    if (isOpeningNotification.value) return

    scope.launch {
        isOpeningNotification.value = true
        try {
            when (notification.type) {
                NotificationType.POST_LIKED,
                NotificationType.POST_COMMENTED,
                -> {
                    // With no postId the coroutine ends here, and the finally block still clears
                    // the flag.
                    val postId = notification.postId ?: return@launch
                    // The post is fetched first so that onOpenPost gets a full PostDto and not
                    // just an id.
                    onOpenPost(apiCall { NotificationsScreenPost(postId)() }.post)
                }
                NotificationType.NEW_FOLLOWER,
                NotificationType.FOLLOW_REQUEST_ACCEPTED,
                -> {
                    // A null username means no profile is opened.
                    notification.actor.username?.let(onOpenProfile)
                }
                NotificationType.MESSAGE_REQUEST_RECEIVED,
                NotificationType.FOLLOW_REQUEST_RECEIVED,
                -> onOpenMessageRequests()
                NotificationType.MESSAGE_REQUEST_ACCEPTED -> {
                    val conversationId = notification.conversationId ?: return@launch
                    // The conversation list is fetched and searched by id. If no conversation has
                    // that id, nothing opens.
                    val response = apiCall { fetchConversations() }
                    response.conversations.firstOrNull { it.id == conversationId }?.let(onOpenChat)
                }
                // These types lead to no navigation when tapped.
                NotificationType.PROFILE_INVITATION_RECEIVED,
                NotificationType.UNKNOWN,
                -> Unit
            }
        } catch (_: Exception) {
            // Failures while opening a notification are ignored.
        } finally {
            // This runs after success, after an early return@launch and after a swallowed
            // exception, so the screen cannot stay locked in the opening state.
            isOpeningNotification.value = false
        }
    }
}

/**
 * Shows one profile invitation: who invited the user and to which profile, the offered role's
 * name, and accept and decline buttons that only call the given callbacks.
 */
@Composable
internal fun InvitationRow(
    dto: ProfileInvitationDto,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
    ) {
        Text(
            text = stringResource(
                R.string.notifications_profile_invitation,
                dto.invitedByUser.displayName,
                dto.profileDisplayName,
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shows role.name exactly as it is, with no localization.
        Text(
            text = dto.role.name,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(modifier = Modifier.padding(top = Spacing.sm), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Button(onClick = onAccept, shape = RoundedCornerShape(Radius.Small)) {
                Text(stringResource(R.string.notifications_accept))
            }
            OutlinedButton(onClick = onDecline, shape = RoundedCornerShape(Radius.Small)) {
                Text(stringResource(R.string.notifications_decline))
            }
        }
    }
}

/**
 * Shows one notification: the actor's avatar, a sentence for the type, a relative time, and a dot
 * while the notification is unread. The whole row is one click target.
 */
@Composable
internal fun NotificationRow(
    dto: NotificationDto,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Avatar(
            name = dto.actor.displayName,
            seed = dto.actor.userId,
            avatarUrl = dto.actor.avatarUrl,
            size = AvatarSize.Medium,
        )
        // weight(1f) lets the text take the remaining width, which keeps the unread dot at the
        // row's end.
        Column(modifier = Modifier.padding(start = Spacing.sm).weight(1f)) {
            Text(
                text = notificationText(context, dto),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = formatRelativeTime(context, dto.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The 8 dp primary-coloured dot is drawn only while read is false.
        if (!dto.read) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(color = MaterialTheme.colorScheme.primary, shape = CircleShape),
            )
        }
    }
}

/**
 * Builds the row sentence from the type and the actor's display name. The when is an expression
 * with no else branch, so adding a NotificationType means adding a branch here.
 */
private fun notificationText(context: Context, notification: NotificationDto): String {
    val actor = notification.actor.displayName
    return when (notification.type) {
        NotificationType.POST_LIKED -> context.getString(R.string.notification_post_liked, actor)
        NotificationType.POST_COMMENTED -> {
            val preview = notification.commentPreview
            // A comment with a preview uses the two-argument string. A null preview falls back to
            // the sentence with the actor only.
            if (preview != null) {
                context.getString(R.string.notification_commented_with_preview, actor, preview)
            } else {
                context.getString(R.string.notification_commented, actor)
            }
        }
        NotificationType.NEW_FOLLOWER -> context.getString(R.string.notification_new_follower, actor)
        NotificationType.MESSAGE_REQUEST_RECEIVED -> context.getString(R.string.notification_message_request, actor)
        NotificationType.MESSAGE_REQUEST_ACCEPTED -> context.getString(R.string.notification_request_accepted, actor)
        NotificationType.FOLLOW_REQUEST_RECEIVED -> context.getString(R.string.notification_follow_request, actor)
        NotificationType.FOLLOW_REQUEST_ACCEPTED -> context.getString(R.string.notification_follow_request_accepted, actor)
        // This reuses the invitation row's string. If profileDisplayName is null, a localized
        // fallback name fills that slot.
        NotificationType.PROFILE_INVITATION_RECEIVED -> context.getString(
            R.string.notifications_profile_invitation,
            actor,
            notification.profileDisplayName ?: context.getString(R.string.notifications_profile_fallback),
        )
        // UNKNOWN gets a generic sentence that does not include the actor.
        NotificationType.UNKNOWN -> context.getString(R.string.notifications_new_generic)
    }
}

/**
 * Header text shown above the invitation rows.
 */
@Composable
internal fun InvitationsSectionHeader() {
    Text(
        text = stringResource(R.string.notifications_team_invitations),
        modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Vertically padded divider used between list sections.
 */
@Composable
internal fun NotificationsSectionDivider() {
    HorizontalDivider(modifier = Modifier.padding(vertical = Spacing.sm))
}
