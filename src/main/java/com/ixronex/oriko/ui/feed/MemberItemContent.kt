/*
 * Renders the member at one lazy-list index as a row with role-change and remove callbacks. Both
 * callbacks share the scope, profile, canManage flag and the loading, members and invitations
 * state holders. Each is remembered per row with the same four keys.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixronex.oriko.network.dto.ProfileInvitationDto
import com.ixronex.oriko.network.dto.ProfileMemberDto
import com.ixronex.oriko.network.dto.PublicProfileDto

import kotlinx.coroutines.CoroutineScope

class MemberItemContent(
    private val items: List<Any?>,
    private val canManage: Boolean,
    private val scope: CoroutineScope,
    private val profile: PublicProfileDto,
    private val isLoadingState: MutableState<Boolean>,
    private val membersState: MutableState<List<ProfileMemberDto>>,
    private val invitationsState: MutableState<List<ProfileInvitationDto>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException if that element is not a ProfileMemberDto.
        val member = items[index] as ProfileMemberDto
        MemberRow(
            member = member,
            canManage = canManage,
            onRoleChange = remember(scope, profile, member, canManage) {
                MemberRoleChangeLambda(
                    scope, profile, member, canManage, isLoadingState, membersState, invitationsState
                )
            },
            onRemove = remember(scope, profile, member, canManage) {
                RemoveMemberAction(
                    scope, profile, member, canManage, isLoadingState, membersState, invitationsState
                )
            },
        )
    }
}
