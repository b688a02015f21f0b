/*
 * Builds a create-or-get request from the target profile's ownerId and the given contact phones,
 * sends it through the service locator's conversations API, and returns the conversation envelope
 * that comes back.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ConversationEnvelopeDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.PublicProfileDto

internal suspend fun createConversation(
    target: PublicProfileDto,
    contactPhones: List<String>
): ConversationEnvelopeDto =
    ServiceLocator.conversationsApi.createOrGet(
        CreateConversationRequestDto(
            target.ownerId,
            contactPhones
        )
    )
