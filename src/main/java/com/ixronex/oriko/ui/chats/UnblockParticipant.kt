/*
 * Unblocks a participant by sending only their userId to the block API.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationParticipantDto

internal suspend fun unblockParticipant(participant: ConversationParticipantDto) {
    ServiceLocator.blockApi.unblock(participant.userId)
}
