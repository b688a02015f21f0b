package com.ixronex.oriko.ui.chats

/**
 * Item lambda that yields null for every chat list item.
 */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Every item maps to the same null key; the item is never inspected.
     */
    override fun invoke(item: Any?): Any? = null
}
