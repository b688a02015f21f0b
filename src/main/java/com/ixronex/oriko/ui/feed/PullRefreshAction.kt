/*
 * Drives pull-to-refresh by raising the refreshing flag, forcing the controller to reload, and
 * then lowering the flag.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState

internal class PullRefreshAction(
    private val controller: FeedController,
    private val isRefreshing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        isRefreshing.value = true
        // The flag stays true until this suspending load returns.
        controller.load(forceRefresh = true)
        isRefreshing.value = false
    }
}
