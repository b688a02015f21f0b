/*
 * Pairs a text range with its style and content, plus an optional url.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.ui.text.SpanStyle

internal data class InlineSpan(
    val range: IntRange,
    val style: SpanStyle,
    val content: String,
    val url: String? = null,
)
