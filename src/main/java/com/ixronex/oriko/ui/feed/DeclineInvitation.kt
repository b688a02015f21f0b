/*
 * Declines an invitation by passing false as the response flag to the controller.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.ProfileInvitationDto

/** Declines one incoming profile invitation. */
suspend fun declineInvitation(controller: NotificationsController, invitation: ProfileInvitationDto) {
    controller.respond(invitation, false)
}
