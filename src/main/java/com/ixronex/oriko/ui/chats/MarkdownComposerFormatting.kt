/*
 * Applies Markdown formatting actions to a text field. Each action takes a TextFieldValue and
 * returns a new one with edited text and a moved selection. wrapInline trims whitespace from the
 * selection first. prefixLine inserts at the start of the line holding the selection start. link
 * and codeBlock use the raw selection. When nothing is selected, wrapInline, link and codeBlock
 * insert a placeholder and select it, so typing replaces it.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

object MarkdownComposerFormatting {
    /**
     * With text "a bold b", selection 1..7 and prefix and suffix "**", the range trims to 2..6.
     * The result is "a **bold** b" with the caret at 10, just past the closing marker.
     */
    fun wrapInline(prefix: String, suffix: String, placeholder: String, value: TextFieldValue): TextFieldValue {
        val range = trimmedInnerRange(value.selection, value.text)
        val selected = value.text.substring(range.min, range.max)
        val replacement = prefix + selected.ifEmpty { placeholder } + suffix
        val nextText = value.text.replaceRange(range.min, range.max, replacement)
        val nextSelection = if (selected.isEmpty()) {
            val start = range.min + prefix.length
            TextRange(start, start + placeholder.length)
        } else {
            val caret = range.min + replacement.length
            TextRange(caret, caret)
        }
        return TextFieldValue(text = nextText, selection = nextSelection)
    }

    /**
     * Only the line holding selection.min gets the prefix. Both selection ends shift by the prefix
     * length, e.g. "ab\ncd" with the caret at 4 and prefix "> " gives "ab\n> cd" with the caret at
     * 6.
     */
    fun prefixLine(prefix: String, value: TextFieldValue): TextFieldValue {
        val selection = value.selection
        val lineStart = lineStartIndex(value.text, selection.min)
        val nextText = value.text.substring(0, lineStart) + prefix + value.text.substring(lineStart)
        val delta = prefix.length
        return TextFieldValue(
            text = nextText,
            selection = TextRange(selection.min + delta, selection.max + delta),
        )
    }

    fun link(placeholderText: String, value: TextFieldValue): TextFieldValue {
        val selection = value.selection
        val selected = value.text.substring(selection.min, selection.max)
        val label = selected.ifEmpty { placeholderText }
        val replacement = "[$label](https://)"
        val nextText = value.text.replaceRange(selection.min, selection.max, replacement)
        val nextSelection = if (selected.isEmpty()) {
            val start = selection.min + 1
            TextRange(start, start + label.length)
        } else {
            val start = selection.min + "[$label](".length
            TextRange(start, start + "https://".length)
        }
        return TextFieldValue(text = nextText, selection = nextSelection)
    }

    fun codeBlock(placeholderText: String, value: TextFieldValue): TextFieldValue {
        val selection = value.selection
        val selected = value.text.substring(selection.min, selection.max)
        val body = selected.ifEmpty { placeholderText }
        // Newlines are added only where needed so each fence sits on its own line.
        val needsLeadingBreak = selection.min > 0 && value.text[selection.min - 1] != '\n'
        val needsTrailingBreak = selection.max < value.text.length && value.text[selection.max] != '\n'
        val replacement = buildString {
            if (needsLeadingBreak) append('\n')
            append("```\n")
            append(body)
            append("\n```")
            if (needsTrailingBreak) append('\n')
        }
        val nextText = value.text.replaceRange(selection.min, selection.max, replacement)
        val nextSelection = if (selected.isEmpty()) {
            // The 4 is the length of "```\n". With "ab" and the caret at 2, a leading break is
            // added and the body starts at 2 + 1 + 4 = 7.
            val start = selection.min + (if (needsLeadingBreak) 1 else 0) + 4
            TextRange(start, start + body.length)
        } else {
            val caret = selection.min + replacement.length
            TextRange(caret, caret)
        }
        return TextFieldValue(text = nextText, selection = nextSelection)
    }

    /**
     * Returns the index just after the last '\n' before index, or 0 if there is none. A caret
     * right after a newline therefore counts as being on the following line.
     */
    private fun lineStartIndex(text: String, index: Int): Int {
        if (index <= 0) return 0
        val previous = text.lastIndexOf('\n', startIndex = index - 1)
        return if (previous == -1) 0 else previous + 1
    }

    // Shrinks a non-empty selection past surrounding whitespace; keeps it unchanged if only whitespace remains.
    private fun trimmedInnerRange(selection: TextRange, text: String): TextRange {
        // A collapsed caret is returned unchanged, so wrapInline inserts its placeholder there.
        if (selection.length == 0) return selection
        var start = selection.min
        var end = selection.max
        while (start < end && text[start].isWhitespace()) start++
        while (end > start && text[end - 1].isWhitespace()) end--
        return if (start < end) TextRange(start, end) else selection
    }
}
