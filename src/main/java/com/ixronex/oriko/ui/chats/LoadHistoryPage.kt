/*
 * Requests the controller's conversation messages from the API with a limit of 50 per page.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessagesPageDto

private suspend fun ChatController.loadHistoryPage(): MessagesPageDto =
    conversationsApi.messages(conversationId, limit = 50)
