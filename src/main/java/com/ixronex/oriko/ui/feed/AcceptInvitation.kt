/*
 * Accepts an invitation by passing true as the response flag to the controller.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.ProfileInvitationDto

/** Accepts one incoming profile invitation. */
suspend fun acceptInvitation(controller: NotificationsController, invitation: ProfileInvitationDto) {
    controller.respond(invitation, true)
}
