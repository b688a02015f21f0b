/*
 * Hands loading to the controller's load call and adds no work of its own.
 */
package com.ixronex.oriko.ui.feed

private suspend fun loadPublicProfile(
    controller: PublicProfileController
) {
    controller.load()
}
