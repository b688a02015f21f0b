/*
 * Wraps one notification click as a no-argument function that forwards the notification, the
 * coroutine scope, the shared loading flag and the navigation callbacks to openNotification.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.NotificationDto
import com.ixronex.oriko.network.dto.PostDto
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor values are stored unchanged and passed on for each click, so the same
 * isOpeningNotification state object created by the caller is reused every time.
 */
internal class NotificationOpenClick(
    private val notification: NotificationDto,
    private val scope: CoroutineScope,
    private val isOpeningNotification: MutableState<Boolean>,
    private val onOpenPost: (PostDto) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val onOpenMessageRequests: () -> Unit,
    private val onOpenChat: (ConversationDto) -> Unit
) : () -> Unit {
    /** Opens the target of the clicked notification. */
    override fun invoke() {
        // Named arguments keep this call independent of openNotification's parameter order;
        // choosing the target and updating the flag are left to openNotification.
        openNotification(
            scope = scope,
            isOpeningNotification = isOpeningNotification,
            onOpenPost = onOpenPost,
            onOpenProfile = onOpenProfile,
            onOpenMessageRequests = onOpenMessageRequests,
            onOpenChat = onOpenChat,
            notification = notification
        )
    }
}
