/*
 * Wraps ContactHero, given a participant and a subtitle, in a lambda meant to run as a lazy list
 * item's content.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixronex.oriko.network.dto.ConversationParticipantDto

@Composable
private fun ContactHeroItem(
    participant: ConversationParticipantDto,
    subtitle: String,
): @Composable LazyItemScope.() -> Unit = {
    ContactHero(participant, subtitle)
}
