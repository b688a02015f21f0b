/*
 * Holds one emoji's reaction count and whether it includes the current user. The id is the emoji,
 * so equal emojis share an id.
 */
package com.ixronex.oriko.ui.chats

data class GroupedReaction(
    val emoji: String,
    val count: Int,
    val includesMe: Boolean,
) {
    val id: String get() = emoji
}
