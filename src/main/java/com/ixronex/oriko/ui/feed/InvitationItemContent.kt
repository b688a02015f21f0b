/*
 * Renders the invitation at one lazy-list index as a row with a revoke callback built from the
 * scope, profile, canManage flag and the shared loading, members and invitations state holders.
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

class InvitationItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val profile: PublicProfileDto,
    private val canManage: Boolean,
    private val isLoadingState: MutableState<Boolean>,
    private val membersState: MutableState<List<ProfileMemberDto>>,
    private val invitationsState: MutableState<List<ProfileInvitationDto>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException if that element is not a ProfileInvitationDto.
        val invitation = items[index] as ProfileInvitationDto
        InvitationRow(
            invitation = invitation,
            onRevoke = remember(scope, invitation, profile, canManage) {
                RevokeInvitationAction(
                    scope, invitation, canManage, isLoadingState, profile, membersState, invitationsState
                )
            },
        )
    }
}
