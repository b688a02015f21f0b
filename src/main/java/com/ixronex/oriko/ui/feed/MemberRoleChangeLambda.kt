/*
 * Implements the (ProfileRole) -> Unit callback for one member. Invoking it launches a coroutine
 * in scope that asks profilesApi for the new role. It then calls loadTeam with the shared
 * isLoading, members and invitations states, so the list shows what the server returns.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.network.dto.ProfileMemberDto
import com.ixronex.oriko.network.dto.ProfileRole
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.network.dto.UpdateMemberRoleRequestDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Same flow as RemoveMemberAction: a failed change is not reported and the team reloads either way.
 */
internal class MemberRoleChangeLambda(
    private val scope: CoroutineScope,
    private val profile: PublicProfileDto,
    private val member: ProfileMemberDto,
    private val canManage: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val members: MutableState<List<ProfileMemberDto>>,
    private val invitations: MutableState<List<ProfileInvitationDto>>
) : (ProfileRole) -> Unit {
    /**
     * Each call launches its own coroutine, so two quick changes run side by side and each reloads
     * the team when done.
     */
    override fun invoke(role: ProfileRole) {
        scope.launch {
            try {
                apiCall { ServiceLocator.profilesApi.updateMemberRole(profile.id, member.userId, UpdateMemberRoleRequestDto(role)) }
            } catch (_: Exception) {
            }
            // Runs after the update whether it succeeded or threw, so a rejected change shows up
            // as the unchanged role.
            loadTeam(canManage, isLoading, profile, members, invitations)
        }
    }
}
