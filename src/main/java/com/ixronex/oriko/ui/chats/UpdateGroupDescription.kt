/*
 * Reads the description state's current text once and passes it to the controller's
 * updateDescription.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState

suspend fun updateGroupDescription(
    controller: GroupSettingsController,
    description: MutableState<String>
) {
    controller.updateDescription(description.value)
}
