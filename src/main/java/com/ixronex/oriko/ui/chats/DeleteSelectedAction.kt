/*
 * Suspending callback that calls the controller's deleteSelected with false, the counterpart of
 * DeleteSelectedForAllAction.
 */
package com.ixronex.oriko.ui.chats

import kotlinx.coroutines.CoroutineScope

internal class DeleteSelectedAction(
    private val controller: ChatController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.deleteSelected(false)
    }
}
