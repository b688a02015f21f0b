/*
 * Renders chat message text as a small Markdown subset and highlights the same syntax while it is
 * typed. For display, parseBlocks splits the text into fenced code, heading, quote and paragraph
 * blocks. renderInline then turns each non-code block into an AnnotatedString with the markers
 * removed, and MarkdownBubbleText lays the blocks out. For the composer, highlightForComposer
 * keeps every character and only adds styles, which is why its transformation can use an identity
 * offset mapping. In both inline passes, each pattern runs in a fixed order and marks the
 * characters it matched in a shared BooleanArray, so a later pattern cannot take them.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.ixronex.oriko.R

/**
 * Matches one to three hashes, then at least one space or tab, then the rest of the line. Group
 * 1's length is the level: "## Title" gives level 2 and text "Title". "####x" and "#x" do not
 * match.
 */
private val headingRegex = Regex("""^(#{1,3})[ \t]+(.+)$""", RegexOption.MULTILINE)

/**
 * The whole line must start with ">". One optional space or tab may follow before any text.
 */
private val quoteRegex = Regex("""^>[ \t]?.*$""", RegexOption.MULTILINE)

/**
 * The lazy body pairs each opening fence with the nearest following fence. [\s\S] lets a match
 * span newlines.
 */
private val fencedCodeRegex = Regex("""```[\s\S]*?```""")

/**
 * The content cannot contain a backtick or newline, so inline code never spans lines or swallows a
 * fence.
 */
private val inlineCodeRegex = Regex("""`([^`\n]+?)`""")

/**
 * The content may hold single asterisks but no newline. Being lazy, "**a** and **b**" yields two
 * matches, not one.
 */
private val boldRegex = Regex("""\*\*([^\n]+?)\*\*""")

private val strikeRegex = Regex("""~~([^\n]+?)~~""")

/**
 * The lookarounds reject asterisks that are part of a "**" pair. The content cannot hold "*", so
 * "*a*" matches but "**a**" does not.
 */
private val italicRegex = Regex("""(?<!\*)\*([^\n*]+?)\*(?!\*)""")

/**
 * Group 1 is the label and group 2 the target. Neither may contain a newline, and the target stops
 * at the first ")".
 */
private val linkRegex = Regex("""\[([^\]\n]+)]\(([^)\n]+)\)""")

/**
 * Stops at whitespace, angle or square brackets, quotes and backticks. Trailing punctuation is
 * still included and is trimmed afterwards.
 */
private val bareUrlRegex = Regex("""(?:https?://|www\.)[^\s<>\[\]"'`]+""", RegexOption.IGNORE_CASE)

// Drops trailing punctuation from a bare URL; a closing paren is kept while it balances an opening one.
private fun trimTrailingPunctuation(raw: String): String {
    var end = raw.length
    while (end > 0) {
        val c = raw[end - 1]
        // Worked case for "x.org/a_(b))." with 1 "(" and 2 ")": the "." goes first; the outer ")"
        // goes because 1 < 2; the next ")" stays because the counts are now equal.
        val trim =
            c in ".,;:!?'\"*_~" ||
                (c == ')' && raw.substring(0, end).count { it == '(' } < raw.substring(0, end).count { it == ')' })
        if (trim) end-- else break
    }
    return raw.substring(0, end)
}

/**
 * Walks the fenced code matches in order, with cursor marking the end of the last consumed match.
 * Text between fences, and after the last one, goes through appendParagraphBlocks. Empty input
 * returns an empty list.
 */
private fun parseBlocks(source: String): List<MdBlock> {
    val blocks = mutableListOf<MdBlock>()
    var cursor = 0

    fencedCodeRegex.findAll(source).forEach { match ->
        if (match.range.first > cursor) {
            appendParagraphBlocks(source.substring(cursor, match.range.first), blocks)
        }
        // Worked example: "```kotlin\nval x = 1\n```" gives inner "kotlin\nval x = 1\n". The head
        // "kotlin" becomes the language, and the body becomes "val x = 1" after the newline trim.
        val inner = match.value.removePrefix("```").removeSuffix("```")
        val firstNewline = inner.indexOf('\n')
        val lang: String?
        val body: String
        if (firstNewline >= 0) {
            val head = inner.substring(0, firstNewline)
            // A first line with a space, like "a b", is treated as code, not a language, so the
            // whole inner text stays the body. A fence on one line, like "```x```", has no newline
            // and has no language.
            if (head.isNotBlank() && !head.contains(' ')) {
                lang = head.trim()
                body = inner.substring(firstNewline + 1)
            } else {
                lang = null
                body = inner
            }
        } else {
            lang = null
            body = inner
        }
        // Only newlines are trimmed from the ends, so indentation inside the code survives.
        blocks += MdBlock.CodeBlock(lang?.ifBlank { null }, body.trim('\n'))
        // range.last is inclusive, so +1 points at the first character after the closing fence.
        cursor = match.range.last + 1
    }
    // Trailing text after the last fence, or the whole source when there is no fence, becomes
    // paragraphs.
    if (cursor < source.length) {
        appendParagraphBlocks(source.substring(cursor), blocks)
    }
    return blocks
}

/**
 * Classifies each line on its own. A heading or quote line ends any open paragraph and becomes a
 * block of its own, so consecutive quote lines make separate Quote blocks. An empty line ends a
 * paragraph. Any other line, including one of only spaces, joins the current paragraph with its
 * newline kept.
 */
private fun appendParagraphBlocks(text: String, blocks: MutableList<MdBlock>) {
    val paraLines = mutableListOf<String>()

    fun flushParagraph() {
        if (paraLines.isNotEmpty()) {
            blocks += MdBlock.Paragraph(paraLines.joinToString("\n"))
            paraLines.clear()
        }
    }

    for (line in text.split("\n")) {
        // find is used on a single line, so the MULTILINE anchors act as the line's own start and
        // end.
        val heading = headingRegex.find(line)
        when {
            heading != null -> {
                flushParagraph()
                blocks +=
                    MdBlock.Heading(
                        level = heading.groupValues[1].length,
                        text = heading.groupValues[2],
                    )
            }
            quoteRegex.matches(line) -> {
                flushParagraph()
                // trimStart drops every leading space after ">", not just the single one the regex
                // allows.
                blocks += MdBlock.Quote(line.removePrefix(">").trimStart())
            }
            line.isEmpty() -> flushParagraph()
            else -> paraLines += line
        }
    }
    // Flushes the last paragraph, which no empty line closed.
    flushParagraph()
}

/**
 * Builds non-overlapping spans in priority order: code, bold, strikethrough, italic, labelled
 * link, then bare URL. Each span's content is the text without its markers, so "**hi**" yields
 * content "hi" over range 0..5. Markers inside a claimed span are not parsed again, so "`**x**`"
 * stays plain code.
 */
private fun findInlineSpans(
    text: String,
    baseColor: Color,
    secondaryColor: Color,
    codeBg: Color,
    linkColor: Color,
): List<InlineSpan> {
    // One flag per character, set once a span owns that character. Later passes skip any match
    // that touches a set flag.
    val claimed = BooleanArray(text.length)
    val spans = mutableListOf<InlineSpan>()

    inlineCodeRegex.findAll(text).forEach { m ->
        if (!m.range.overlaps(claimed)) {
            spans +=
                InlineSpan(
                    range = m.range,
                    style =
                        SpanStyle(
                            color = baseColor,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                            background = codeBg,
                        ),
                    content = m.groupValues[1],
                )
            m.range.claim(claimed)
        }
    }
    boldRegex.findAll(text).forEach { m ->
        if (!m.range.overlaps(claimed)) {
            spans +=
                InlineSpan(
                    range = m.range,
                    style = SpanStyle(color = baseColor, fontWeight = FontWeight.Bold),
                    content = m.groupValues[1],
                )
            m.range.claim(claimed)
        }
    }
    strikeRegex.findAll(text).forEach { m ->
        if (!m.range.overlaps(claimed)) {
            spans +=
                InlineSpan(
                    range = m.range,
                    style =
                        SpanStyle(
                            color = baseColor,
                            textDecoration = TextDecoration.LineThrough,
                        ),
                    content = m.groupValues[1],
                )
            m.range.claim(claimed)
        }
    }
    // Bold has already claimed "**...**" runs, so the italic pass only sees single-asterisk pairs
    // outside them.
    italicRegex.findAll(text).forEach { m ->
        if (!m.range.overlaps(claimed)) {
            spans +=
                InlineSpan(
                    range = m.range,
                    style = SpanStyle(color = baseColor, fontStyle = FontStyle.Italic),
                    content = m.groupValues[1],
                )
            m.range.claim(claimed)
        }
    }
    // Runs before the bare URL pass, so a URL written as a link label or target is not linked a
    // second time.
    linkRegex.findAll(text).forEach { m ->
        if (!m.range.overlaps(claimed)) {
            spans +=
                InlineSpan(
                    range = m.range,
                    style =
                        SpanStyle(
                            color = linkColor,
                            textDecoration = TextDecoration.Underline,
                        ),
                    content = m.groupValues[1],
                    url = m.groupValues[2],
                )
            m.range.claim(claimed)
        }
    }
    bareUrlRegex.findAll(text).forEach { m ->
        if (!m.range.overlaps(claimed)) {
            val displayed = trimTrailingPunctuation(m.value)
            if (displayed.isNotEmpty()) {
                // The span covers only the kept characters, so trimmed punctuation is neither
                // styled nor claimed.
                val matchRange = m.range.first until m.range.first + displayed.length
                val href = if (displayed.startsWith("www.", ignoreCase = true)) "https://$displayed" else displayed
                spans +=
                    InlineSpan(
                        range = matchRange,
                        style =
                            SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline,
                            ),
                        content = displayed,
                        url = href,
                    )
                matchRange.claim(claimed)
            }
        }
    }
    // The passes run by priority, not position, so the spans are reordered by start before
    // renderInline walks them left to right.
    return spans.sortedBy { it.range.first }
}

// True if any index of the range is already taken by an earlier span.
private fun IntRange.overlaps(claimed: BooleanArray): Boolean = any { it < claimed.size && claimed[it] }

/**
 * Marks the range's indices as taken. The size check guards indices past the array's end.
 */
private fun IntRange.claim(claimed: BooleanArray) {
    for (i in this) if (i < claimed.size) claimed[i] = true
}

/**
 * Copies the text between spans unchanged and appends each span's content in its style. The
 * markers in between are dropped, so the result is shorter than the input.
 */
private fun renderInline(
    text: String,
    baseColor: Color,
    secondaryColor: Color,
    codeBg: Color,
    linkColor: Color,
): AnnotatedString {
    val spans = findInlineSpans(text, baseColor, secondaryColor, codeBg, linkColor)
    var cursor = 0
    return buildAnnotatedString {
        spans.forEach { span ->
            if (span.range.first > cursor) {
                append(text.substring(cursor, span.range.first))
            }
            val url = span.url
            // Spans with a url become clickable link annotations with the span style as the link
            // style. Other spans are only styled.
            if (url != null) {
                withLink(LinkAnnotation.Url(url, TextLinkStyles(span.style))) {
                    append(span.content)
                }
            } else {
                withStyle(span.style) { append(span.content) }
            }
            // Moves past the whole match, markers included. For a bare URL this is the trimmed
            // range, so the trimmed punctuation is appended as plain text later.
            cursor = span.range.last + 1
        }
        // Appends the text after the last span, or the whole text when there are no spans.
        if (cursor < text.length) append(text.substring(cursor))
    }
}

/**
 * Shows a message's parsed blocks in a column, tinting everything from the one color passed in.
 * Each block's top padding is zero when it is first, so the bubble has no leading gap.
 */
@Composable
fun MarkdownBubbleText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Quote text, quote bars, code labels and icons use 70% of the color's alpha, and code
    // backgrounds use 12%.
    val secondaryColor = color.copy(alpha = 0.7f)
    val codeBg = color.copy(alpha = 0.12f)
    // Keyed on text, so the text is parsed again only when the message text changes, not on every
    // recomposition.
    val blocks = remember(text) { parseBlocks(text) }
    val clipboard = LocalClipboardManager.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        blocks.forEachIndexed { index, block ->
            when (block) {
                is MdBlock.Heading -> {
                    // The regex limits levels to 1–3, so level 3 is the only one that reaches the
                    // else branch.
                    val style =
                        when (block.level) {
                            1 -> MaterialTheme.typography.titleMedium
                            2 -> MaterialTheme.typography.titleSmall
                            else -> MaterialTheme.typography.bodyLarge
                        }
                    Text(
                        text =
                            renderInline(
                                block.text,
                                baseColor = color,
                                secondaryColor = secondaryColor,
                                codeBg = codeBg,
                                linkColor = color,
                            ),
                        modifier = Modifier.padding(top = if (index > 0) 6.dp else 0.dp, bottom = 2.dp),
                        color = color,
                        style = style,
                        fontWeight = FontWeight.Bold,
                    )
                }
                is MdBlock.Quote -> {
                    Row(
                        // The row takes its text's height, so the bar can fill it.
                        modifier = Modifier.padding(top = if (index > 0) 4.dp else 0.dp, bottom = 4.dp).height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A 3 dp bar that fills the row's height, drawn beside the quote text.
                        Box(
                            modifier =
                                Modifier
                                    .width(3.dp)
                                    .fillMaxHeight()
                                    .background(secondaryColor, RoundedCornerShape(1.5.dp)),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text =
                                renderInline(
                                    block.text,
                                    baseColor = secondaryColor,
                                    secondaryColor = secondaryColor,
                                    codeBg = codeBg,
                                    linkColor = secondaryColor,
                                ),
                            color = secondaryColor,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                is MdBlock.CodeBlock -> {
                    // The outer padding gives the gap between blocks, and the background is drawn
                    // inside it. The inner vertical padding sits inside the rounded background.
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = if (index > 0) 4.dp else 0.dp, bottom = 4.dp)
                                .background(codeBg, RoundedCornerShape(8.dp))
                                .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Header row: the weighted label or spacer takes all free width, so the
                        // copy button stays at the right whether or not a language is known.
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            if (block.language != null) {
                                Text(
                                    text = block.language,
                                    modifier = Modifier.weight(1f),
                                    color = secondaryColor,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            } else {
                                Spacer(Modifier.weight(1f))
                            }
                            // Copies the block's content, which has no fence markers or language
                            // line.
                            IconButton(
                                onClick = { clipboard.setText(AnnotatedString(block.content)) },
                                modifier = Modifier.width(20.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.ContentCopy,
                                    contentDescription = stringResource(R.string.action_copy),
                                    modifier = Modifier.width(14.dp),
                                    tint = secondaryColor,
                                )
                            }
                        }

                        // Inside a horizontal scroll the text has unbounded width, so long code
                        // lines scroll sideways instead of wrapping.
                        Text(
                            text = block.content,
                            modifier =
                                Modifier
                                    .horizontalScroll(rememberScrollState())
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = color,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 13.sp,
                        )
                    }
                }
                is MdBlock.Paragraph -> {
                    Text(
                        text =
                            renderInline(
                                block.text,
                                baseColor = color,
                                secondaryColor = secondaryColor,
                                codeBg = codeBg,
                                linkColor = color,
                            ),
                        modifier = Modifier.padding(top = if (index > 0) 4.dp else 0.dp, bottom = 4.dp),
                        color = color,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Styles the raw text in place for the input field, without removing anything. Markers are dimmed
 * with secondaryColor, and the inner content gets the bold, italic, strikethrough, underline or
 * code style. Headings and quotes are styled first and not claimed, so inline styles can layer on
 * top of them. Later addStyle calls are applied over earlier ones where they overlap.
 */
private fun highlightForComposer(
    text: String,
    baseColor: Color,
    secondaryColor: Color,
    codeBg: Color,
): AnnotatedString {
    // Skips building for an empty field.
    if (text.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        // The full text is appended unchanged, so every original offset maps to the same offset in
        // the styled text.
        append(text)
        val claimed = BooleanArray(text.length)

        // The marker group and the content group are styled separately: "## Hi" dims "##" and
        // bolds "Hi". The space between them gets neither style.
        headingRegex.findAll(text).forEach { m ->
            val markerRange = m.groups[1]!!.range
            val contentRange = m.groups[2]!!.range
            addStyle(SpanStyle(color = secondaryColor), markerRange.first, markerRange.last + 1)
            addStyle(
                SpanStyle(color = baseColor, fontWeight = FontWeight.Bold),
                contentRange.first,
                contentRange.last + 1,
            )
        }
        quoteRegex.findAll(text).forEach { m ->
            addStyle(SpanStyle(color = secondaryColor), m.range.first, m.range.last + 1)
        }

        // One code style serves both fenced and inline code, so they look the same while typing.
        val code = SpanStyle(color = baseColor, fontSize = 13.sp, fontFamily = FontFamily.Monospace, background = codeBg)
        // Whole fences, backticks included, are claimed first, so markers inside them are not
        // styled as bold, italic or links.
        fencedCodeRegex.findAll(text).forEach { m ->
            addStyle(code, m.range.first, m.range.last + 1)
            m.range.claim(claimed)
        }
        inlineCodeRegex.findAll(text).forEach { m ->
            if (!m.range.overlaps(claimed)) {
                addStyle(code, m.range.first, m.range.last + 1)
                m.range.claim(claimed)
            }
        }
        // Worked example: for "**hi**", all six characters get secondaryColor, then "hi" is
        // restyled bold in baseColor, leaving only the asterisks dim.
        boldRegex.findAll(text).forEach { m ->
            if (!m.range.overlaps(claimed)) {
                addStyle(SpanStyle(color = secondaryColor), m.range.first, m.range.last + 1)
                val inner = m.groups[1]!!.range
                addStyle(SpanStyle(color = baseColor, fontWeight = FontWeight.Bold), inner.first, inner.last + 1)
                m.range.claim(claimed)
            }
        }
        strikeRegex.findAll(text).forEach { m ->
            if (!m.range.overlaps(claimed)) {
                addStyle(SpanStyle(color = secondaryColor), m.range.first, m.range.last + 1)
                val inner = m.groups[1]!!.range
                addStyle(
                    SpanStyle(color = baseColor, textDecoration = TextDecoration.LineThrough),
                    inner.first,
                    inner.last + 1,
                )
                m.range.claim(claimed)
            }
        }
        italicRegex.findAll(text).forEach { m ->
            if (!m.range.overlaps(claimed)) {
                addStyle(SpanStyle(color = secondaryColor), m.range.first, m.range.last + 1)
                val inner = m.groups[1]!!.range
                addStyle(SpanStyle(color = baseColor, fontStyle = FontStyle.Italic), inner.first, inner.last + 1)
                m.range.claim(claimed)
            }
        }
        // Only the label is underlined. The brackets, parentheses and target stay dim, and there
        // is no bare URL pass here.
        linkRegex.findAll(text).forEach { m ->
            if (!m.range.overlaps(claimed)) {
                addStyle(SpanStyle(color = secondaryColor), m.range.first, m.range.last + 1)
                val label = m.groups[1]!!.range
                addStyle(
                    SpanStyle(color = baseColor, textDecoration = TextDecoration.Underline),
                    label.first,
                    label.last + 1,
                )
                m.range.claim(claimed)
            }
        }
    }
}

/**
 * Builds a VisualTransformation for a text field. OffsetMapping.Identity is correct here only
 * because highlightForComposer keeps the text's length and characters unchanged.
 */
fun markdownComposerVisualTransformation(
    baseColor: Color,
    secondaryColor: Color,
    codeBg: Color,
): VisualTransformation =
    VisualTransformation { text ->
        TransformedText(
            text = highlightForComposer(text.text, baseColor, secondaryColor, codeBg),
            offsetMapping = OffsetMapping.Identity,
        )
    }

/**
 * Shows a format button that opens a menu. Each item passes the current field value through a
 * MarkdownComposerFormatting call, hands the result to onValueChange, and closes the menu.
 */
@Composable
fun MarkdownFormatButton(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // remember keeps the menu's open state across recompositions. It starts closed.
    var expanded by remember { mutableStateOf(false) }

    // stringResource is a composable call and cannot run inside the onClick lambdas, so every
    // placeholder is read here during composition.
    val boldPlaceholder = stringResource(R.string.markdown_bold_placeholder)
    val italicPlaceholder = stringResource(R.string.markdown_italic_placeholder)
    val strikePlaceholder = stringResource(R.string.markdown_strikethrough_placeholder)
    val monospacePlaceholder = stringResource(R.string.markdown_monospace_placeholder)
    val linkPlaceholder = stringResource(R.string.markdown_link_placeholder)
    val codeBlockPlaceholder = stringResource(R.string.markdown_code_block_placeholder)

    Box(modifier = modifier) {
        // The menu only opens from here. A disabled button cannot open it.
        IconButton(onClick = { expanded = true }, enabled = enabled) {
            Icon(
                imageVector = Icons.Default.FormatBold,
                contentDescription = null,
            )
        }
        // Non-focusable popup properties keep the menu from taking focus from the text field it
        // edits.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            properties = PopupProperties(focusable = false),
        ) {
            // Each onClick captures the value from the last composition, and the formatting is
            // applied to that value.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.markdown_format_bold)) },
                onClick = {
                    applyFormat(onValueChange, value, { expanded = it }) { MarkdownComposerFormatting.wrapInline("**", "**", boldPlaceholder, it) }
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.markdown_format_italic)) },
                onClick = {
                    applyFormat(onValueChange, value, { expanded = it }) { MarkdownComposerFormatting.wrapInline("*", "*", italicPlaceholder, it) }
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.markdown_format_strikethrough)) },
                onClick = {
                    applyFormat(onValueChange, value, { expanded = it }) { MarkdownComposerFormatting.wrapInline("~~", "~~", strikePlaceholder, it) }
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.markdown_format_monospace)) },
                onClick = {
                    applyFormat(onValueChange, value, { expanded = it }) { MarkdownComposerFormatting.wrapInline("`", "`", monospacePlaceholder, it) }
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.markdown_format_link)) },
                onClick = {
                    applyFormat(onValueChange, value, { expanded = it }) { MarkdownComposerFormatting.link(linkPlaceholder, it) }
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.markdown_format_quote)) },
                onClick = {
                    applyFormat(onValueChange, value, { expanded = it }) { MarkdownComposerFormatting.prefixLine("> ", it) }
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.markdown_format_code_block)) },
                onClick = {
                    applyFormat(onValueChange, value, { expanded = it }) { MarkdownComposerFormatting.codeBlock(codeBlockPlaceholder, it) }
                },
            )
        }
    }
}

// Applies the formatting to the current value and closes the menu.
private fun applyFormat(
    onValueChange: (TextFieldValue) -> Unit,
    value: TextFieldValue,
    setExpanded: (Boolean) -> Unit,
    transform: (TextFieldValue) -> TextFieldValue,
) {
    // The new value is reported before the menu closes, and transform runs only once per click.
    onValueChange(transform(value))
    setExpanded(false)
}
