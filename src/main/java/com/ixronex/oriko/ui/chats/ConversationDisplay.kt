/*
 * Turns conversation and message data into text and URLs for chat screens: titles, avatars,
 * presence lines, list previews, reaction summaries and time or date labels. For a direct chat,
 * the title and avatar come from the first participant whose id differs from the current user,
 * while a group uses its own fields. Time helpers parse ISO-8601 instants in the system time zone.
 * When parsing fails, each helper returns a fallback (the raw string, null or false) instead of
 * throwing. All user-facing text comes from string resources through the passed Context.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context

import com.ixronex.oriko.R
import com.ixronex.oriko.network.AppConfig
import com.ixronex.oriko.network.UserPresenceDto
import com.ixronex.oriko.network.dto.AttachmentDto
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.ConversationMediaItemDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.MessageKind
import com.ixronex.oriko.ui.feed.formatRelativeTime

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A zone is required because an Instant has none; the pattern is a 24-hour clock, e.g. "14:05".
 */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * A direct chat with no other participant, or one whose displayName is null, gets the unnamed
 * fallback.
 */
fun ConversationDto.displayTitle(context: Context, currentUserId: String): String =
    if (isGroup) {
        name ?: context.getString(R.string.conversation_group_fallback)
    } else {
        participants.firstOrNull { it.userId != currentUserId }?.displayName
            ?: context.getString(R.string.conversation_unnamed_fallback)
    }

/**
 * Keeps the participant order, and every entry for a non-current user stays in the list.
 */
fun ConversationDto.otherParticipantIds(currentUserId: String): List<String> =
    participants.map { it.userId }.filter { it != currentUserId }

/**
 * Groups are always false, even when they contain a system account.
 */
fun ConversationDto.isSystemAccountChat(currentUserId: String): Boolean =
    !isGroup && participants.any { it.userId != currentUserId && it.isSystemAccount }

fun presenceSubtitle(
    context: Context,
    presence: UserPresenceDto?,
): String? {
    // Null means there is no presence data, so no subtitle is shown; an offline user gets a "last
    // seen" line with the relative time.
    if (presence == null) return null
    if (presence.online) return context.getString(R.string.chat_presence_online)
    return context.getString(
        R.string.chat_presence_last_seen,
        formatRelativeTime(context, presence.lastSeenAt),
    )
}

fun ConversationDto.displayAvatarUrl(currentUserId: String): String? =
    if (isGroup) {
        avatarUrl
    } else {
        participants.firstOrNull { it.userId != currentUserId }?.avatarUrl
    }

/**
 * Any URL starting with "http" (so https too) is kept; anything else is appended to the base URL
 * as is, e.g. "/f/a.png" becomes apiBaseUrl + "/f/a.png".
 */
fun AttachmentDto.absoluteUrl(): String =
    if (url.startsWith("http")) url else "${AppConfig.apiBaseUrl}$url"

fun ConversationMediaItemDto.absoluteUrl(): String =
    if (url.startsWith("http")) url else "${AppConfig.apiBaseUrl}$url"

/**
 * TEXT gives null, which lastMessagePreview uses to fall through to its other cases; missing names
 * become empty strings.
 */
fun MessageDto.systemMessageText(context: Context): String? =
    when (type) {
        MessageKind.TEXT -> null
        MessageKind.SYSTEM_ADDED ->
            context.getString(
                R.string.chat_system_added,
                systemActorName.orEmpty(),
                systemTargetName.orEmpty(),
            )
        MessageKind.SYSTEM_REMOVED ->
            context.getString(
                R.string.chat_system_removed,
                systemActorName.orEmpty(),
                systemTargetName.orEmpty(),
            )
        MessageKind.SYSTEM_LEFT ->
            context.getString(R.string.chat_system_left, systemActorName.orEmpty())
    }

/**
 * groupBy keeps first-seen emoji order. For example, reactions (👍,a), (❤,b), (👍,c) with self c
 * give 👍 count 2 includesMe true, then ❤ count 1 false.
 */
fun MessageDto.groupedReactions(selfUserId: String?): List<GroupedReaction> =
    reactions
        .groupBy({ it.emoji }, { it.userId })
        .map { (emoji, reactors) ->
            GroupedReaction(
                emoji = emoji,
                count = reactors.size,
                includesMe = selfUserId != null && reactors.any { it == selfUserId },
            )
        }

/**
 * Returns only the first reaction found for this user.
 */
fun MessageDto.myReaction(selfUserId: String): String? =
    reactions.firstOrNull { it.userId == selfUserId }?.emoji

/**
 * Preview order is system text, then shared post, then body, then the first attachment's type; a
 * message with none of these reads as "no messages".
 */
fun ConversationDto.lastMessagePreview(context: Context): String {
    val last = lastMessage ?: return context.getString(R.string.conversation_no_messages)
    last.systemMessageText(context)?.let { return it }
    if (last.sharedPost != null) return context.getString(R.string.conversation_shared_post_preview)
    last.body?.let { return it }
    return when (last.attachments.firstOrNull()?.type) {
        null -> context.getString(R.string.conversation_no_messages)
        AttachmentType.IMAGE -> context.getString(R.string.conversation_photo_preview)
        AttachmentType.VOICE -> context.getString(R.string.conversation_voice_preview)
        AttachmentType.VIDEO_NOTE -> context.getString(R.string.conversation_video_note_preview)
        AttachmentType.VIDEO -> context.getString(R.string.conversation_video_preview)
        AttachmentType.FILE -> context.getString(R.string.conversation_file_preview)
    }
}

/**
 * Unparseable input is returned unchanged.
 */
fun formatMessageTime(isoInstant: String): String =
    runCatching { timeFormatter.format(Instant.parse(isoInstant)) }.getOrElse { isoInstant }

private fun localDate(isoInstant: String): LocalDate? =
    runCatching {
        Instant.parse(isoInstant).atZone(ZoneId.systemDefault()).toLocalDate()
    }.getOrNull()

/**
 * Returns false if either string fails to parse, so two unparseable strings never count as the
 * same day.
 */
fun isSameLocalDay(
    a: String,
    b: String,
): Boolean {
    val d1 = localDate(a) ?: return false
    val d2 = localDate(b) ?: return false
    return d1 == d2
}

/**
 * "Yesterday" means exactly today minus one day. Older dates show the day and month with no year,
 * e.g. "5 March"; unparseable input is returned unchanged.
 */
fun formatMessageDate(context: Context, isoInstant: String): String {
    val date = localDate(isoInstant) ?: return isoInstant
    val today = LocalDate.now(ZoneId.systemDefault())
    return when {
        date == today -> context.getString(R.string.conversation_today)
        date == today.minusDays(1) -> context.getString(R.string.conversation_yesterday)
        else ->
            DateTimeFormatter.ofPattern("d MMMM", Locale.getDefault())
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(isoInstant))
    }
}
