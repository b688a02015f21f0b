package com.ixronex.oriko.ui.feed

/** Loads the notifications when the screen is first shown. */
suspend fun loadInitialNotifications(controller: NotificationsController) {
    // Same call as a refresh, so the first load has no separate path.
    controller.load()
}
