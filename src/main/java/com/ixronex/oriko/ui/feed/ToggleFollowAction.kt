/*
 * Suspending wrapper that forwards to the controller's toggleFollow call.
 */
package com.ixronex.oriko.ui.feed

internal suspend fun toggleFollowAction(controller: PublicProfileController) {
    controller.toggleFollow()
}
