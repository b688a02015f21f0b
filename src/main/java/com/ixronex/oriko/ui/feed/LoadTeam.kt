/*
 * Helpers for a public profile's team. loadTeam refreshes the caller's member and invitation
 * states from profilesApi, with isLoading set around the work. removeMemberRequest makes the raw
 * removal call, without apiCall.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.network.dto.ProfileInvitationStatus
import com.ixronex.oriko.network.dto.ProfileMemberDto
import com.ixronex.oriko.network.dto.PublicProfileDto

/**
 * Reloads the profile's members and, for those who manage the team, its pending invitations. A
 * failed load keeps the lists as they were.
 */
internal suspend fun loadTeam(
    canManage: Boolean,
    isLoading: MutableState<Boolean>,
    profile: PublicProfileDto,
    members: MutableState<List<ProfileMemberDto>>,
    invitations: MutableState<List<ProfileInvitationDto>>,
) {
    isLoading.value = true
    try {
        // Members are assigned before invitations are fetched, so a failed invitations call still
        // leaves the new member list in place.
        members.value = apiCall { ServiceLocator.profilesApi.members(profile.id) }.members
        if (canManage) {
            // Only PENDING invitations are kept. When canManage is false, invitations keeps
            // whatever it already held.
            invitations.value = apiCall { ServiceLocator.profilesApi.invitations(profile.id) }.invitations
                .filter { it.status == ProfileInvitationStatus.PENDING }
        }
    } catch (_: Exception) {
    } finally {
        isLoading.value = false
    }
}

internal suspend fun removeMemberRequest(profile: PublicProfileDto, member: ProfileMemberDto) =
    ServiceLocator.profilesApi.removeMember(profile.id, member.userId)
