package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ConversationEnvelopeDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.UserDto

/** Создаёт или получает диалог с [user] и возвращает [ConversationEnvelopeDto] для отправки поста. */
public suspend fun shareWithNewChatConversation(user: UserDto, contactPhones: List<String>): ConversationEnvelopeDto = ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(user.id, contactPhones))
