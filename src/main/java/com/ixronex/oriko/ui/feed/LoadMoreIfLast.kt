package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.State
import com.ixronex.oriko.network.dto.NotificationDto

/** Loads more notifications when the given one is the last in the list. */
suspend fun loadMoreIfLast(
    notification: NotificationDto,
    controller: NotificationsController,
    notifications: State<List<NotificationDto>>
) {
    // Matched by id against the current list value. When the list is empty, the right side is
    // null.
    if (notification.id == notifications.value.lastOrNull()?.id) controller.loadMore()
}
