package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.network.dto.ConversationDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one row per participant of the displayed conversation, with a divider between rows. An
 * empty participant list renders an empty card.
 */
@Composable
internal fun LazyItemScope.ParticipantsCardItem(
    displayedConv: State<ConversationDto>,
    currentUserId: String,
    controller: GroupSettingsController,
    settingsScope: CoroutineScope
) {
    SettingsCard {
        // Reading the State here ties recomposition of this card to changes of the displayed
        // conversation.
        val conv = displayedConv.value
        conv.participants.forEachIndexed { i, participant ->
            val isSelf = participant.userId == currentUserId
            // Roles are offered only when the current user is an owner and the participant is not
            // one. Each tap launches its own coroutine in settingsScope, so repeated taps are not
            // merged here.
            ParticipantRow(
                participant = participant,
                isCurrentUser = isSelf,
                canManage = controller.canRemove(participant),
                canGrantRoles = controller.isOwner && !participant.isOwner,
                onToggleAdmin = { settingsScope.launch { setAdminAction(controller, participant) } },
                onTransferOwnership = { settingsScope.launch { transferOwnershipAction(controller, participant) } },
                onRemove = { settingsScope.launch { controller.remove(participant) } }
            )
            // Divider between rows, none after the last one
            if (i < displayedConv.value.participants.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 68.dp),
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outlineVariant
                )
            }
        }
    }
}
