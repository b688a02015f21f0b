/*
 * Toggles a participant's admin role by sending the controller the opposite flag.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.ConversationParticipantDto

internal suspend fun setAdminAction(controller: GroupSettingsController, dto: ConversationParticipantDto) {
    controller.setAdmin(dto, !dto.isAdmin)
}
