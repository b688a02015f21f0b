package com.ixronex.oriko.ui.feed

/**
 * Загружает профиль и статус подписки для открытой публичной страницы.
 */
class PublicProfileLoadAction(private val controller: PublicProfileController) {
    /**
     * The follow status loads only after the profile load returns.
     */
    suspend fun run() {
        controller.load()
        controller.loadFollowStatus()
    }
}
