package com.ixronex.oriko.ui.chats

/**
 * Returns the content type for a chat list item.
 */
internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; contentType receives the item
     * itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
