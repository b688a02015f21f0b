package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.Composable

/**
 * Adapts ContactHero to a LazyColumn item lambda; the item scope is not used.
 */
@Composable
private fun ContactHeroItem(
    participant: com.ixronex.oriko.network.dto.ConversationParticipantDto,
    subtitle: String,
): @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
    ContactHero(participant, subtitle)
}
