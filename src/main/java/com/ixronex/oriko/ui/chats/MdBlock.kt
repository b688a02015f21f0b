package com.ixronex.oriko.ui.chats

/**
 * Block-level markdown: headings, fenced code blocks, blockquotes, and
 * paragraphs.
 */
internal sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    /**
     * A null language must be handled; renderers cannot assume every fence names one.
     */
    data class CodeBlock(val language: String?, val content: String) : MdBlock()
    data class Quote(val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
}
