/*
 * Exposes a suspending entry point that hands post detail loading to the controller's load.
 */
package com.ixronex.oriko.ui.feed

suspend fun loadPostDetail(controller: PostDetailController) {
    controller.load()
}
