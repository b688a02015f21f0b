/*
 * Draws the notifications area inside a Box as one of three states: a centered loading indicator,
 * a centered empty message, or a scrolling list. The list puts pending invitations first, under a
 * header and above a divider, and then the notifications. Each row builds click handler objects
 * from the shared coroutine scope and controller. Each notification row also starts an effect that
 * hands the notifications state to loadMoreIfLast.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.NotificationDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.common.LoadingState

import kotlinx.coroutines.CoroutineScope

@Composable
fun BoxScope.NotificationsPullToRefreshContent(
    invitations: State<List<ProfileInvitationDto>>,
    scope: CoroutineScope,
    controller: NotificationsController,
    notifications: State<List<NotificationDto>>,
    onOpenPost: (PostDto) -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenMessageRequests: () -> Unit,
    onOpenChat: (ConversationDto) -> Unit,
    isLoading: State<Boolean>,
    isOpeningNotification: MutableState<Boolean>
) {
    // The spinner shows only while both lists are empty, so a refresh over loaded data keeps the
    // list on screen; with isLoading true and 3 notifications, the else branch runs.
    if (isLoading.value && notifications.value.isEmpty() && invitations.value.isEmpty()) {
        LoadingState(Modifier.align(Alignment.Center))
    } else if (notifications.value.isEmpty() && invitations.value.isEmpty()) {
        // Reached when loading has stopped and there are neither notifications nor invitations.
        EmptyState(
            title = stringResource(R.string.notifications_empty),
            modifier = Modifier.align(Alignment.Center)
        )
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            if (invitations.value.isNotEmpty()) {
                item { InvitationsSectionHeader() }
                // Reading the state once means count, key and content all index the same list,
                // even if the state changes before the lazy lambdas run.
                val currentInvitations = invitations.value
                items(
                    count = currentInvitations.size,
                    key = { currentInvitations[it].id },
                    contentType = { null }
                ) { index ->
                    val invitation = currentInvitations[index]
                    // Fresh handler objects are built each time the row composes, each bound to
                    // this row's invitation.
                    val onAccept = AcceptInvitationClick(scope, controller, invitation)
                    val onDecline = DeclineInvitationClick(scope, controller, invitation)
                    InvitationRow(
                        dto = invitation,
                        onAccept = onAccept,
                        onDecline = onDecline
                    )
                }
                // Only added when invitations exist, so the notifications never start with a stray
                // divider.
                item { NotificationsSectionDivider() }
            }
            // Invitation and notification keys share this one LazyColumn, so an equal id in both
            // lists would be a duplicate key.
            val currentNotifications = notifications.value
            items(
                count = currentNotifications.size,
                key = { currentNotifications[it].id },
                contentType = { null }
            ) { index ->
                val notification = currentNotifications[index]
                // Every row's handler gets the same MutableState, so a change made through one
                // row's handler is seen by all rows.
                val onOpen = NotificationOpenClick(
                    notification, scope, isOpeningNotification, onOpenPost, onOpenProfile, onOpenMessageRequests, onOpenChat
                )
                NotificationRow(
                    dto = notification,
                    onClick = onOpen
                )
                // Keyed on the id, so the load-more check runs once when a row enters composition,
                // and again when a row that scrolled away comes back.
                LaunchedEffect(notification.id) {
                    // The State object is passed instead of its value, so the check reads the list
                    // as it stands when the effect runs.
                    loadMoreIfLast(notification, controller, notifications)
                }
            }
        }
    }
}
