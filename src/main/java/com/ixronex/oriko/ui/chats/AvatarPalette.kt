/*
 * Maps a seed string to one of eight fixed avatar colors by its hash, so equal seeds always get
 * the same color.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

private val AVATAR_PALETTE = listOf(
    Color(0xFFF2B705), Color(0xFFE0559A), Color(0xFFE0574A), Color(0xFFEF8B2C),
    Color(0xFF4CAF7D), Color(0xFF3EA6B0), Color(0xFF7C6FE0), Color(0xFF4C9BE0),
)

fun avatarColorFor(seed: String): Color {
    // An empty seed always gets the first color.
    if (seed.isEmpty()) return AVATAR_PALETTE[0]
    val hash = seed.hashCode()
    // abs(Int.MIN_VALUE) is still negative, so map it to 0
    val index = (if (hash == Int.MIN_VALUE) 0 else abs(hash)) % AVATAR_PALETTE.size
    return AVATAR_PALETTE[index]
}
