package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.ProfileInvitationDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptInvitationClick(
    private val scope: CoroutineScope,
    private val controller: NotificationsController,
    private val invitation: ProfileInvitationDto
) : () -> Unit {
    /** Accepts the invitation in a coroutine launched in the given scope. */
    override fun invoke() {
        // Each invoke launches a separate coroutine, so two taps send two accept requests;
        // cancelling the scope stops any still pending.
        scope.launch { acceptInvitation(controller, invitation) }
    }
}
