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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the per-item content for an indexed lazy list. The index must match the message's
 * position in messages.value, because the previous entry is looked up at index - 1; at index 0 it
 * is null, so the first item always gets a day header and the wider gap.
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
    onOpenSharedPost: (String) -> Unit,
    voicePlayback: VoicePlaybackCoordinator,
    videoPlayback: VideoCirclePlaybackCoordinator,
    isSelecting: State<Boolean>,
    selectedMessageIds: State<Set<String>>,
    deliveryStatus: State<Map<String, MessageDeliveryStatus>>,
    mediaViewerState: MutableState<MediaViewerState?>,
    reactionPickerMessage: MutableState<MessageDto?>,
    reactionDetailsMessage: MutableState<MessageDto?>,
    readByMessage: MutableState<MessageDto?>
): @Composable LazyItemScope.(Int, MessageDto) -> Unit = { index, message ->
    val previous = messages.value.getOrNull(index - 1)
    // Day header before the first message of each calendar day
    val dateSeparator = previous == null || !isSameLocalDay(previous.createdAt, message.createdAt)
    if (dateSeparator) {
        // The day header is emitted before the bubble or system line, so a system message opening
        // a new day still gets its header first.
        DateSeparator(
            text = formatMessageDate(context, message.createdAt)
        )
    }
    // System messages are shown as separators instead of bubbles
    val visibleSystemMessage = systemMessageText(message, context)
    if (visibleSystemMessage != null) {
        // A system message replaces the bubble entirely and gets no top padding.
        DateSeparator(
            text = visibleSystemMessage
        )
    } else {
        // When currentUserId is null, a message with a non-null senderId never counts as mine.
        val isMine = message.senderId == currentUserId
        // Only the sender of the adjacent entry is compared, so two messages from one sender
        // across a day change still get the tight gap.
        val isGroupedWithPrevious = previous != null && previous.senderId == message.senderId
        val spacingBefore = if (isGroupedWithPrevious) 2.dp else 10.dp
        Box(
            modifier = Modifier.padding(top = spacingBefore)
        ) {
            // The delivery status is keyed by clientMessageId, not id. A missing entry shows SENT,
            // and other people's messages always show SENT. Suspending actions run on scope. The
            // rest are called directly.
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
                onSave = { controller.saveMessage(message) },
                onEdit = { controller.startEditing(message) },
                onDelete = { scope.launch { controller.deleteMessage(message) } },
                onDeleteAll = { scope.launch { controller.deleteMessageForEveryone(message) } },
                onOpenImage = { mediaIndex -> mediaViewerState.value = MediaViewerState(message, mediaIndex) },
                onOpenFile = { controller.openFile(message) },
                onCopyCaption = { clipboardManager.setText(AnnotatedString(copyableText(message, context))) },
                onForward = { onForward(message) },
                onReport = { controller.reportMessage(message) },
                onReplyFeedback = { feedback -> scope.launch { controller.sendReplyFeedback(message, feedback) } },
                onOpenSharedPost = onOpenSharedPost,
                voicePlaybackCoordinator = voicePlayback,
                videoPlaybackCoordinator = videoPlayback,
                reactionGroups = message.groupedReactions(
                    currentUserId
                ),
                onReactionClick = { emoji ->
                    scope.launch { controller.toggleReaction(message, emoji, currentUserId) }
                },
                onOpenReactionPicker = { reactionPickerMessage.value = message },
                onOpenReactionDetails = { reactionDetailsMessage.value = message },
                // Read receipts are only offered in group conversations
                onReadByClick = if (liveConversation.value.isGroup) {
                    { readByMessage.value = message }
                } else null
            )
        }
    }
}
