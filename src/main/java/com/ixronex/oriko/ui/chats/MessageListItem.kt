/*
 * Builds the content of each row in a lazy chat message list. messageListItem takes the screen's
 * state holders, controller and callbacks once and returns a composable lambda that the list calls
 * with each index and message. A row may start with a day header and then shows either a system
 * notice as a separator or a MessageBubble. The bubble's actions are sent to the controller,
 * launched on the coroutine scope, or written into shared MutableState holders that open the media
 * viewer, reaction and read-by views. senderDisplayName gives the names the bubble resolves for
 * user ids.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.SharedPostSummaryDto
import com.ixronex.oriko.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The returned lambda reads the State holders each time a row composes, so rows see the current
 * list, selection and delivery map rather than values captured here. The index must refer to
 * messages.value, because the previous message is looked up at index - 1; index 0 gets null there.
 */
internal fun messageListItem(
    context: Context,
    currentUserId: String?,
    messages: State<List<MessageDto>>,
    isSystemAccountChat: Boolean,
    liveConversation: State<ConversationDto>,
    controller: ChatController,
    scope: CoroutineScope,
    clipboardManager: ClipboardManager,
    onForward: (MessageDto) -> Unit,
    onOpenSharedPost: (SharedPostSummaryDto) -> Unit,
    voicePlayback: VoicePlaybackCoordinator,
    videoPlayback: VideoCirclePlaybackCoordinator,
    isSelecting: State<Boolean>,
    selectedMessageIds: State<Set<String>>,
    deliveryStatus: State<Map<String, MessageDeliveryStatus>>,
    mediaViewerState: MutableState<MediaViewerState?>,
    reactionPickerMessage: MutableState<MessageDto?>,
    reactionDetailsMessage: MutableState<MessageDto?>,
    readByMessage: MutableState<MessageDto?>,
    isDownloading: MutableState<Boolean>,
): @Composable LazyItemScope.(Int, MessageDto) -> Unit = { index, message ->
    val previous = messages.value.getOrNull(index - 1)
    // Day header before the first message of each calendar day
    val dateSeparator = previous == null || !isSameLocalDay(previous.createdAt, message.createdAt)
    if (dateSeparator) {
        // The first row always gets a header because it has no previous message.
        DateSeparator(
            text = formatMessageDate(context, message.createdAt)
        )
    }
    // System messages are shown as separators instead of bubbles
    val visibleSystemMessage = message.systemMessageText(context)
    if (visibleSystemMessage != null) {
        // A row can show two separators, a day header and then this system notice, and a system
        // message never gets a bubble.
        DateSeparator(
            text = visibleSystemMessage
        )
    } else {
        // Ownership is decided only by comparing the sender with currentUserId, and every other
        // flag below depends on it.
        val isMine = message.senderId == currentUserId
        // Grouping looks only at the sender of the message just before, even across a day header
        // or a system notice. For example, two messages in a row from the same sender get 2.dp of
        // top spacing instead of 10.dp.
        val isGroupedWithPrevious = previous != null && previous.senderId == message.senderId
        val spacingBefore = if (isGroupedWithPrevious) 2.dp else 10.dp
        // The padding sits on this Box, so separators never get the bubble spacing.
        Box(
            modifier = Modifier.padding(top = spacingBefore)
        ) {
            // Delivery status is looked up by clientMessageId, not id. A missing entry, or a
            // message from someone else, falls back to SENT. groupParticipant is set only for
            // incoming messages in group chats. Reaction clicks get an empty string when there is
            // no current user id.
            MessageBubble(
                message = message,
                isMine = isMine,
                isSystemAccountChat = isSystemAccountChat,
                resolveSenderName = { userId ->
                    senderDisplayName(userId, currentUserId, context, liveConversation.value)
                },
                groupParticipant = if (liveConversation.value.isGroup && !isMine) liveConversation.value.participants.find { it.userId == message.senderId } else null,
                isSelecting = isSelecting.value,
                isSelected = selectedMessageIds.value.contains(message.id),
                deliveryStatus = if (isMine) deliveryStatus.value[message.clientMessageId]
                    ?: MessageDeliveryStatus.SENT else MessageDeliveryStatus.SENT,
                onReply = ReplyAction(controller, message),
                onEdit = { controller.setEditing(message) },
                onDelete = { DeleteMessageConfirmHandler(scope, controller, message)(false) },
                onDeleteAll = { DeleteMessageConfirmHandler(scope, controller, message)(true) },
                onRetry = RetryAction(message, scope, controller),
                onDiscard = DeleteFailedAction(message, scope, controller),
                onSelect = EnterSelectionAction(controller, message),
                onToggleSelect = ToggleSelectionAction(controller, message),
                onOpenImage = { mediaIndex -> mediaViewerState.value = MediaViewerState(message, mediaIndex) },
                onOpenFile = { attachment ->
                    scope.launch { downloadAndOpenAttachment(attachment, context, context.getString(R.string.chat_file_open_failed), isDownloading) }
                },
                onCopyCaption = CopyMessageAction(message, clipboardManager, context),
                onForward = { onForward(message) },
                onOpenSharedPost = onOpenSharedPost,
                voicePlaybackCoordinator = voicePlayback,
                videoPlaybackCoordinator = videoPlayback,
                reactionGroups = message.groupedReactions(
                    currentUserId
                ),
                onReactionClick = ReactionSelectedHandler(scope, message, currentUserId.orEmpty(), controller),
                onOpenReactionPicker = OpenReactionPickerAction(message, reactionPickerMessage),
                onOpenReactionDetails = OpenReactionDetailsAction(message, reactionDetailsMessage),
                // Read receipts are only offered in group conversations
                onReadByClick = if (liveConversation.value.isGroup) OpenReadByAction(message, readByMessage) else null
            )
        }
    }
}

/** "You" for the current user, else the participant's name in [conversation]. */
internal fun senderDisplayName(userId: String, currentUserId: String?, context: Context, conversation: ConversationDto): String =
    if (userId == currentUserId) {
        // The current user is checked first, so their own id never causes a participant lookup.
        context.getString(R.string.chat_you)
    } else {
        // The first participant with a matching userId is used, and the unknown-user string is
        // shown when no participant matches.
        conversation.participants.firstOrNull { it.userId == userId }?.displayName
            ?: context.getString(R.string.reaction_unknown_user)
    }
