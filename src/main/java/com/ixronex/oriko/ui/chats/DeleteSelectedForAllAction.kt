/*
 * Suspending callback that calls the controller's deleteSelected with true, the counterpart of
 * DeleteSelectedAction.
 */
package com.ixronex.oriko.ui.chats

import kotlinx.coroutines.CoroutineScope

internal class DeleteSelectedForAllAction(
    private val controller: ChatController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.deleteSelected(true)
    }
}
