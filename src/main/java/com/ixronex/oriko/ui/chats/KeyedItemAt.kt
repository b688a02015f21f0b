package com.ixronex.oriko.ui.chats

/**
 * Returns the key of the list item at the given index.
 */
internal class KeyedItemAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; key receives the item, not the
     * index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
