/*
 * Leaves through the controller and calls onLeftOrDeleted only when leave() reports success.
 */
package com.ixronex.oriko.ui.chats

internal suspend fun leaveGroup(controller: GroupSettingsController, onLeftOrDeleted: () -> Unit) {
    val success = controller.leave()
    if (success) onLeftOrDeleted()
}
