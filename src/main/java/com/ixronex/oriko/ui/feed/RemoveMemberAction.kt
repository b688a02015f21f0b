/*
 * Wraps removing one team member as a no-argument function that can be passed straight to a click
 * handler. Each call launches a coroutine in the given scope. That coroutine sends the removal
 * request and then reloads the member and invitation lists.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.network.dto.ProfileMemberDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("UnusedPrivateMember", "EmptyCatchBlock", "SwallowedException")
internal class RemoveMemberAction(
    private val scope: CoroutineScope,
    private val profile: PublicProfileDto,
    private val member: ProfileMemberDto,
    private val canManage: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val members: MutableState<List<ProfileMemberDto>>,
    private val invitations: MutableState<List<ProfileInvitationDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Any exception from the removal request is swallowed, so a failed removal shows
                // no error here.
                apiCall { removeMemberRequest(profile, member) }
            } catch (_: Exception) {
            }
            // This runs after the request in the same coroutine, so the reload waits until the
            // removal call returns or throws.
            loadTeam(canManage, isLoading, profile, members, invitations)
        }
    }
}
