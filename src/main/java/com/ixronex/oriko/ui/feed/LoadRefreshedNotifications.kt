/*
 * Reloads notifications through the same controller load call used on first display.
 */
package com.ixronex.oriko.ui.feed

/** Reloads the notifications. */
suspend fun loadRefreshedNotifications(controller: NotificationsController) {
    controller.load()
}
