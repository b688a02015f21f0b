/*
 * Renders the contact-info block for a chat participant inside a lazy list item. It shows an
 * optional profile button, a card with the participant's username and phone details, and the
 * conversation's media section. It reports user actions only by writing to the MutableState
 * holders passed in: it sets the public-profile flag to true, or stores the chosen media list and
 * index for a viewer. The caller owns these states and decides what they trigger.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.network.dto.ConversationMediaItemDto
import com.ixronex.oriko.network.dto.ConversationParticipantDto
import com.ixronex.oriko.ui.theme.Radius

@Composable
internal fun LazyItemScope.ChatContactInfoItemContent(
    participant: ConversationParticipantDto,
    conversationId: String,
    isShowingPublicProfile: MutableState<Boolean>,
    matchedPhone: MutableState<String?>,
    clipboardManager: ClipboardManager,
    context: Context,
    copiedMessage: String,
    viewingMedia: MutableState<Pair<List<ConversationMediaItemDto>, Int>?>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        // Open profile button
        if (participant.hasPublicProfile && participant.username != null) {
            // Shown only when the participant has a public profile and a non-null username. The
            // click just flips the flag, so whatever observes that state must open the profile.
            OpenProfileButton(
                onClick = { isShowingPublicProfile.value = true },
            )

            Spacer(Modifier.height(16.dp))
        }

        // Username & Phone
        if (matchedPhone.value != null || participant.username != null) {
            // Skipped entirely when there is neither a matched phone nor a username, so no empty
            // card or stray spacer appears.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Radius.Small),
                color = MaterialTheme.colorScheme.surfaceContainer
            ) {
                // The call returns a function, and the trailing () invokes it at once as the
                // surface's content.
                ContactInfoContent(participant, matchedPhone, clipboardManager, context, copiedMessage)()
            }
            Spacer(Modifier.height(16.dp))
        }

        // Always rendered, even when both sections above are skipped. A tapped item's list and
        // index are stored together as one pair.
        ConversationMediaFilesSection(
            conversationId = conversationId,
            onOpenMediaViewer = { items, index -> viewingMedia.value = items to index },
        )
    }
}
