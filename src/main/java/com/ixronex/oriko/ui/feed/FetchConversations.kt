/*
 * Suspends while loading the conversation list envelope from the service locator's conversations
 * API.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ConversationListEnvelopeDto
import com.ixronex.oriko.network.ServiceLocator

internal suspend fun fetchConversations(): ConversationListEnvelopeDto =
    ServiceLocator.conversationsApi.list()
