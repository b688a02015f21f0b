package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.ProfileInvitationDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeclineInvitationClick(
    private val scope: CoroutineScope,
    private val controller: NotificationsController,
    private val invitation: ProfileInvitationDto
) : () -> Unit {
    /** Declines the invitation in a coroutine launched in the given scope. */
    override fun invoke() {
        // Returns at once, and the decline runs later in scope. Two taps send two requests.
        scope.launch { declineInvitation(controller, invitation) }
    }
}
