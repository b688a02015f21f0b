package com.ixronex.oriko.ui.chats

import androidx.compose.ui.text.SpanStyle

/**
 * Pairs a character range with the style applied to it. url stays null unless a value is passed.
 */
private data class InlineSpan(
    val range: IntRange,
    val style: SpanStyle,
    val content: String,
    val url: String? = null,
)
