/*
 * Reads the name state's current text once and passes it to the controller's rename.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.MutableState

suspend fun renameGroup(controller: GroupSettingsController, name: MutableState<String>) {
    controller.rename(name.value)
}
