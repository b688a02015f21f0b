/*
 * Wraps revoking one pending invitation as a no-argument function that can be passed to a click
 * handler. Each call launches a coroutine in the given scope. That coroutine asks the invitations
 * API to revoke the invitation by its id, then reloads the members and invitations.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.network.dto.ProfileMemberDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("UnusedPrivateMember", "EmptyCatchBlock", "SwallowedException")
internal class RevokeInvitationAction(
    private val scope: CoroutineScope,
    private val invitation: ProfileInvitationDto,
    private val canManage: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val profile: PublicProfileDto,
    private val members: MutableState<List<ProfileMemberDto>>,
    private val invitations: MutableState<List<ProfileInvitationDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Any exception from the revoke call is swallowed, so a failed revoke raises no
                // error and is not retried.
                apiCall { ServiceLocator.invitationsApi.revoke(invitation.id) }
            } catch (_: Exception) {
            }
            // The reload always follows the revoke attempt and refreshes both lists, whether the
            // call succeeded or failed.
            loadTeam(canManage, isLoading, profile, members, invitations)
        }
    }
}
