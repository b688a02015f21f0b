/*
 * Switches the feed controller to the recommended scope when invoked.
 */
package com.ixronex.oriko.ui.feed

internal class LoadRecommendedScopeAction(
    private val controller: FeedController,
) {
    suspend operator fun invoke() {
        controller.setScope(FeedScope.RECOMMENDED)
    }
}
