package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.PostEnvelopeDto

/**
 * Loads the full [PostEnvelopeDto] for the post a notification points to.
 */
internal class NotificationsScreenPost(private val postId: String) {
    /**
     * Each call requests the post again by the same postId; nothing is kept here.
     */
    suspend operator fun invoke(): PostEnvelopeDto = ServiceLocator.feedApi.post(postId)
}
