/*
 * Draws the chat thread's visual parts: the day or system caption, the full message bubble, its
 * delivery icon, voice-note and video-note players, the speed chip and the menu rows.
 * MessageBubble only reads the MessageDto and reports every user action through its callbacks. Its
 * own state is limited to whether the action menu is open and how far the bubble is swiped. The
 * voice and video rows collect the state of a coordinator shared by all bubbles. Each row compares
 * that state's playingUrl and loadingUrl with its own URL, so one coordinator drives many rows and
 * only the matching row shows progress, pause or the speed chip.
 */
package com.ixronex.oriko.ui.chats

import android.view.TextureView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixronex.oriko.R
import com.ixronex.oriko.network.dto.AttachmentDto
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.ConversationParticipantDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.SharedPostSummaryDto
import com.ixronex.oriko.ui.feed.absoluteMediaUrl
import com.ixronex.oriko.ui.theme.Radius
import kotlin.math.roundToInt

/** A centred caption between messages: a day header or a system message. */
@Composable
fun DateSeparator(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .clip(RoundedCornerShape(Radius.Small))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/**
 * One message: reply and forward headers, shared post, attachments, Markdown text, time and
 * delivery state, reactions. A long press opens the action menu; a leftward swipe replies. A
 * failed message offers retry and discard instead of the usual actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: MessageDto,
    isMine: Boolean,
    isSystemAccountChat: Boolean,
    resolveSenderName: (String) -> String,
    groupParticipant: ConversationParticipantDto?,
    isSelecting: Boolean,
    isSelected: Boolean,
    deliveryStatus: MessageDeliveryStatus,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onDeleteAll: () -> Unit,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    onSelect: () -> Unit,
    onToggleSelect: () -> Unit,
    onOpenImage: (Int) -> Unit,
    onOpenFile: (AttachmentDto) -> Unit,
    onCopyCaption: () -> Unit,
    onForward: () -> Unit,
    onOpenSharedPost: (SharedPostSummaryDto) -> Unit,
    voicePlaybackCoordinator: VoicePlaybackCoordinator,
    videoPlaybackCoordinator: VideoCirclePlaybackCoordinator,
    reactionGroups: List<GroupedReaction>,
    onReactionClick: (String) -> Unit,
    onOpenReactionPicker: () -> Unit,
    onOpenReactionDetails: () -> Unit,
    onReadByClick: (() -> Unit)?,
) {
    // Opened by a long press on the bubble, the shared post card, an image or a file row. It is
    // closed by dismissing the menu or through close, which every menu item runs before its
    // action.
    var showMenu by remember { mutableStateOf(false) }
    // Only the user's own messages count as failed. Someone else's message with a FAILED status
    // still gets the normal menu, and the delivery icon is drawn only for own messages anyway.
    val failed = isMine && deliveryStatus == MessageDeliveryStatus.FAILED
    val density = LocalDensity.current
    // Horizontal shift of the bubble in pixels, read by the offset at the Column below and changed
    // only inside replyDragGesture through replyScope. It is remembered, so its value survives
    // recomposition. crossed is likewise a remembered flag that is only handed to that gesture.
    val replyOffset = remember { Animatable(0f) }
    val crossed = remember { mutableStateOf(false) }
    val replyScope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // When this is false, the pointerInput block installs no handler at all. That happens while
    // selecting, for a failed own message, or in a system account chat, so the swipe-to-reply
    // gesture is unavailable in those cases.
    val canReply = !isSelecting && !failed && !isSystemAccountChat
    val bubbleColor = if (isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val textColor = if (isMine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .pointerInput(canReply) {
                // pointerInput is keyed on canReply, so the block restarts when it flips; entering
                // selection mode cancels the running gesture loop and leaving it installs a fresh
                // one.
                if (canReply) {
                    awaitPointerEventScope {
                        // Each pass handles one gesture; the loop runs until pointerInput cancels
                        // it. The two dp distances are converted to pixels with the composition's
                        // density before being passed.
                        while (true) {
                            replyDragGesture(
                                replyOffset, with(density) { 64.dp.toPx() }, onReply, replyScope, touchSlop,
                                with(density) { 96.dp.toPx() }, haptics, crossed,
                            )
                        }
                    }
                }
            },
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox comes first in the Row for both sides, so with Arrangement.End it sits to
        // the left of an own bubble.
        if (isSelecting) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
        // The lambda form of offset reads replyOffset during placement, so the animated swipe
        // moves the bubble without recomposing its content. Bubbles are capped at 300dp wide.
        Column(
            Modifier.offset { IntOffset(replyOffset.value.roundToInt(), 0) }.widthIn(max = 300.dp),
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
        ) {
            Box {
                Surface(
                    color = bubbleColor,
                    shape = RoundedCornerShape(Radius.Small),
                    modifier = Modifier.combinedClickable(
                        onClick = { if (isSelecting) onToggleSelect() },
                        onLongClick = { if (isSelecting) onToggleSelect() else showMenu = true },
                    ),
                ) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        // The sender's name heads the bubble only when the caller passes a
                        // participant; otherwise no name row is drawn.
                        if (groupParticipant != null) {
                            Text(
                                groupParticipant.displayName,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        message.forwardedFrom?.let { from ->
                            Text(
                                stringResource(R.string.chat_forwarded_from) + " " + from.senderDisplayName,
                                style = MaterialTheme.typography.labelSmall,
                                color = textColor.copy(alpha = 0.7f),
                            )
                        }
                        // The quoted message shows the name that resolveSenderName returns for its
                        // senderId, and its body on one ellipsized line. Only a null body uses the
                        // attachment fallback: an empty string body shows an empty line.
                        message.replyTo?.let { reply ->
                            Column(
                                Modifier
                                    .padding(bottom = 4.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(textColor.copy(alpha = 0.08f))
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            ) {
                                Text(
                                    resolveSenderName(reply.senderId),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (isMine) textColor else MaterialTheme.colorScheme.primary,
                                )
                                Text(
                                    reply.body ?: stringResource(R.string.chat_attachment_fallback),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = textColor,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // The shared post card opens the post on tap, and a long press opens the
                        // same action menu as the bubble. Only the first media item is shown,
                        // cropped to 200dp. A null body falls back to the placeholder, and a long
                        // one is cut at three lines.
                        message.sharedPost?.let { post ->
                            Column(
                                Modifier
                                    .padding(bottom = 4.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .combinedClickable(onClick = { onOpenSharedPost(post) }, onLongClick = { showMenu = true })
                                    .padding(4.dp),
                            ) {
                                Text(post.profile.displayName, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = textColor)
                                post.media.firstOrNull()?.let { media ->
                                    AsyncImage(
                                        model = absoluteMediaUrl(media.url),
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(200.dp),
                                    )
                                }
                                Text(
                                    post.body ?: stringResource(R.string.chat_shared_post_fallback),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = textColor,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // IMAGE and VIDEO are collected together, and the index passed to
                        // onOpenImage counts only this list. For attachments [file, image, video],
                        // a tap on the image sends 0 and a tap on the video sends 1, not 1 and 2.
                        val images = message.attachments.filter { it.type == AttachmentType.IMAGE || it.type == AttachmentType.VIDEO }
                        images.forEachIndexed { index, attachment ->
                            AsyncImage(
                                model = attachment.absoluteUrl(),
                                contentDescription = attachment.fileName,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .padding(bottom = 4.dp)
                                    .size(220.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .combinedClickable(
                                        onClick = { if (isSelecting) onToggleSelect() else onOpenImage(index) },
                                        onLongClick = { showMenu = true },
                                    ),
                            )
                        }
                        // Each voice note gets its own row keyed by its absolute URL, all sharing
                        // the one voice coordinator.
                        message.attachments.filter { it.type == AttachmentType.VOICE }.forEach { attachment ->
                            VoiceNoteRow(attachment.absoluteUrl(), voicePlaybackCoordinator, textColor)
                        }
                        message.attachments.filter { it.type == AttachmentType.VIDEO_NOTE }.forEach { attachment ->
                            VideoNoteCircle(attachment.absoluteUrl(), videoPlaybackCoordinator)
                        }
                        // Whatever is neither in images nor a voice or video note becomes a
                        // generic file row. Each IMAGE, VIDEO, VOICE and VIDEO_NOTE attachment is
                        // therefore drawn once, and any other type falls through to here.
                        // Rendering is grouped by kind (visuals, voices, video notes, files)
                        // rather than in message order.
                        val notes = setOf(AttachmentType.VOICE, AttachmentType.VIDEO_NOTE)
                        message.attachments.filterNot { it in images || it.type in notes }.forEach { attachment ->
                            Row(
                                Modifier
                                    .padding(bottom = 4.dp)
                                    .combinedClickable(
                                        onClick = { if (isSelecting) onToggleSelect() else onOpenFile(attachment) },
                                        onLongClick = { showMenu = true },
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Default.InsertDriveFile, contentDescription = null, tint = textColor)
                                // A null file name shows the generic attachment label.
                                Text(
                                    attachment.fileName ?: stringResource(R.string.chat_attachment_fallback),
                                    color = textColor,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(start = 6.dp),
                                )
                            }
                        }
                        // A null or empty body draws no text, so an attachment-only message has no
                        // blank line under its media.
                        message.body?.takeIf { it.isNotEmpty() }?.let { MarkdownBubbleText(text = it, color = textColor) }
                        // The footer is pushed to the bubble's end: the edited label if editedAt
                        // is set, the formatted time, and the delivery icon on own messages.
                        Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                            if (message.editedAt != null) {
                                Text(
                                    stringResource(R.string.chat_edited_label) + " ",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = textColor.copy(alpha = 0.7f),
                                )
                            }
                            Text(formatMessageTime(message.createdAt), style = MaterialTheme.typography.labelSmall, color = textColor.copy(alpha = 0.7f))
                            if (isMine) DeliveryIcon(message, deliveryStatus, onReadByClick)
                        }
                    }
                }
                // The menu sits in the same Box as the Surface, so it is anchored to the bubble
                // rather than to the whole row.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    val close = { showMenu = false }
                    // A failed message gets only retry, copy (when there is a body) and delete.
                    // That delete calls onDiscard, not onDelete.
                    if (failed) {
                        BubbleMenuItem(R.string.chat_retry, close, onRetry)
                        if (message.body != null) BubbleMenuItem(R.string.chat_copy, close, onCopyCaption)
                        BubbleMenuItem(R.string.chat_delete, close, onDiscard)
                    } else {
                        // In the normal menu, reply is hidden in a system account chat. Edit needs
                        // an own message with a body and no shared post. Read-by needs an own
                        // message and a non-null callback. Delete for everyone is offered only on
                        // own messages.
                        if (!isSystemAccountChat) BubbleMenuItem(R.string.chat_reply, close, onReply)
                        if (message.body != null) BubbleMenuItem(R.string.chat_copy, close, onCopyCaption)
                        if (isMine && message.body != null && message.sharedPost == null) BubbleMenuItem(R.string.chat_edit, close, onEdit)
                        BubbleMenuItem(R.string.chat_forward, close, onForward)
                        BubbleMenuItem(R.string.reaction_picker_title, close, onOpenReactionPicker)
                        if (onReadByClick != null && isMine) BubbleMenuItem(R.string.chat_read_by, close, onReadByClick)
                        BubbleMenuItem(R.string.chat_select, close, onSelect)
                        BubbleMenuItem(R.string.chat_delete_for_me, close, onDelete)
                        if (isMine) BubbleMenuItem(R.string.chat_delete_for_everyone, close, onDeleteAll)
                    }
                }
            }
            // Reactions sit outside the Surface, so they don't trigger the bubble's click
            // handlers. Each chip shows emoji and count and is tinted when includesMe is set. A
            // tap sends that emoji to onReactionClick; a long press opens the details for all
            // reactions.
            if (reactionGroups.isNotEmpty()) {
                Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    reactionGroups.forEach { group ->
                        Text(
                            "${group.emoji} ${group.count}",
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(Radius.Small))
                                .background(
                                    if (group.includesMe) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                                    else MaterialTheme.colorScheme.surfaceVariant,
                                )
                                .combinedClickable(onClick = { onReactionClick(group.emoji) }, onLongClick = onOpenReactionDetails)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Chooses the tick for an own message. When onReadByClick is non-null, tapping the icon runs the
 * same callback as the read-by menu item.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DeliveryIcon(message: MessageDto, status: MessageDeliveryStatus, onReadByClick: (() -> Unit)?) {
    // The order of the branches sets priority. Status is checked before readAt, so a message still
    // marked SENDING shows the clock even if readAt is set. Only a non-sending, non-failed message
    // with readAt shows the double tick.
    val (icon, description) = when {
        status == MessageDeliveryStatus.SENDING -> Icons.Default.Schedule to R.string.chat_sending_cd
        status == MessageDeliveryStatus.FAILED -> Icons.Default.ErrorOutline to R.string.chat_send_failed_cd
        message.readAt != null -> Icons.Default.DoneAll to R.string.chat_read_cd
        else -> Icons.Default.Done to R.string.chat_sent_cd
    }
    Icon(
        icon,
        contentDescription = stringResource(description),
        tint = if (status == MessageDeliveryStatus.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onPrimaryContainer,
        modifier = Modifier
            .padding(start = 4.dp)
            .size(14.dp)
            .then(if (onReadByClick != null) Modifier.combinedClickable(onClick = onReadByClick) else Modifier),
    )
}

/** A voice note: play or pause, a seek bar and, while it plays, the speed chip. */
@Composable
private fun VoiceNoteRow(url: String, coordinator: VoicePlaybackCoordinator, textColor: Color) {
    // Every voice row collects the same coordinator state. A row is active only when playingUrl
    // equals its URL, so two rows with the same URL would both show as active.
    val state by coordinator.state.collectAsState()
    val active = state.playingUrl == url
    Row(Modifier.widthIn(min = 220.dp).padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { coordinator.toggle(url) }) {
            when {
                // The loading spinner outranks pause and play. A row that is loading but not yet
                // playing shows the spinner, not the play icon.
                state.loadingUrl == url -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                active && state.isPlaying -> Icon(Icons.Default.Pause, contentDescription = stringResource(R.string.chat_pause_cd), tint = textColor)
                else -> Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.chat_play_cd), tint = textColor)
            }
        }
        // The slider works on a 0–1 fraction, and the durationMs > 0 guard avoids dividing by
        // zero. At 15000 ms of 60000 it shows 0.25, and dragging to 0.25 seeks back to 0.25 ×
        // 60000 = 15000 ms. Seeking is enabled only for the active row when the state says it is
        // seekable.
        Slider(
            value = if (active && state.durationMs > 0) state.positionMs.toFloat() / state.durationMs else 0f,
            onValueChange = { coordinator.seek(url, (it * state.durationMs).toInt()) },
            enabled = active && state.isSeekable,
            modifier = Modifier.weight(1f),
        )
        // The speed chip appears only on the row that is currently playing or paused in the
        // coordinator.
        if (active) PlaybackSpeedChip(state.playbackSpeed, textColor) { coordinator.cyclePlaybackSpeed(url) }
    }
}

/** A round video note; a tap plays or pauses it. */
@Composable
private fun VideoNoteCircle(url: String, coordinator: VideoCirclePlaybackCoordinator) {
    // Each circle remembers one TextureView for its lifetime. A tap passes that same view with the
    // URL to the coordinator's toggle.
    val state by coordinator.state.collectAsState()
    val context = LocalContext.current
    val textureView = remember { TextureView(context) }
    val active = state.playingUrl == url
    Box(
        Modifier
            .padding(bottom = 4.dp)
            .size(200.dp)
            .clip(CircleShape)
            .background(Color.Black)
            .clickable { coordinator.toggle(url, textureView) },
        contentAlignment = Alignment.Center,
    ) {
        // The factory returns the remembered view, so the view on screen is the very instance
        // handed to the coordinator.
        AndroidView(factory = { textureView }, modifier = Modifier.fillMaxSize())
        // A spinner shows while this URL loads. The play icon shows whenever the circle is not
        // both active and playing, and nothing is overlaid during playback.
        when {
            state.loadingUrl == url -> CircularProgressIndicator(color = Color.White)
            !(active && state.isPlaying) -> Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.chat_play_cd), tint = Color.White, modifier = Modifier.size(48.dp))
        }
        // While active, the speed chip is pinned near the bottom of the circle.
        if (active) {
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)) {
                PlaybackSpeedChip(state.playbackSpeed, Color.White) { coordinator.cyclePlaybackSpeed(url) }
            }
        }
    }
}

/**
 * Shows the enum's label on a background of the given colour at 15% alpha. A tap invokes onClick,
 * which the callers use to cycle the coordinator's speed.
 */
@Composable
private fun PlaybackSpeedChip(speed: PlaybackSpeed, color: Color, onClick: () -> Unit) {
    Text(
        speed.label,
        style = MaterialTheme.typography.labelMedium,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.Small))
            .background(color.copy(alpha = 0.15f))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun BubbleMenuItem(label: Int, onDismiss: () -> Unit, action: () -> Unit) {
    // The menu is closed before the action runs, so an action that opens another screen or dialog
    // does so with the menu already dismissed.
    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { onDismiss(); action() })
}
