/*
 * Renders the public profile header as a lazy list item by passing the follower count and current
 * flag values into ProfileHeader, along with callbacks. Each callback either launches work on the
 * caller's coroutine scope or writes one of the hoisted MutableState holders, so the owning screen
 * reacts to edit, follower list, following list and team requests through shared state.
 */
package com.ixronex.oriko.ui.feed

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.network.dto.UserDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.PublicProfileHeaderItem(
    current: PublicProfileDto,
    controller: PublicProfileController,
    scope: CoroutineScope,
    context: Context,
    onOpenChat: (ConversationDto) -> Unit,
    onNeedsMessageRequest: (UserDto) -> Unit,
    startChatFailedMessage: String,
    isFollowing: State<Boolean>,
    isFollowRequested: State<Boolean>,
    isFollowBusy: State<Boolean>,
    isStartingChat: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    followListKind: MutableState<FollowListKind?>,
    isShowingTeam: MutableState<Boolean>
) {
    // Reading each State's value here subscribes this item to it, so a change in any of those
    // flags recomposes the header with fresh values.
    ProfileHeader(current, controller.followerCount, isFollowing.value, isFollowRequested.value, isFollowBusy.value, isStartingChat.value, { launchToggleFollow(scope, controller) }, { writeProfile(current, scope, isStartingChat, context, onOpenChat, onNeedsMessageRequest, startChatFailedMessage) }, { isEditing.value = true }, { followListKind.value = FollowListKind.FOLLOWERS }, { followListKind.value = FollowListKind.FOLLOWING }, { isShowingTeam.value = true })
}

/**
 * Runs the suspending toggle on the caller-owned scope because click lambdas cannot suspend; the
 * Job is not kept, so cancellation follows the scope.
 */
private fun launchToggleFollow(scope: CoroutineScope, controller: PublicProfileController) {
    scope.launch {
        toggleFollowAction(controller)
    }
}

/**
 * Forwards to writeToProfile with the profile moved last; isStartingChat goes through as a
 * MutableState rather than its value.
 */
private fun writeProfile(profile: PublicProfileDto, scope: CoroutineScope, isStartingChat: MutableState<Boolean>, context: Context, onOpenChat: (ConversationDto) -> Unit, onNeedsMessageRequest: (UserDto) -> Unit, failedMessage: String) {
    writeToProfile(scope, isStartingChat, context, onOpenChat, onNeedsMessageRequest, failedMessage, profile)
}
