/*
 * Passes the chosen participant straight to the controller's transferOwnership, adding no checks.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.ConversationParticipantDto

internal suspend fun transferOwnershipAction(controller: GroupSettingsController, dto: ConversationParticipantDto) {
    controller.transferOwnership(dto)
}
