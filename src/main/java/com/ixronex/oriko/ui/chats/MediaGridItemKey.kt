package com.ixronex.oriko.ui.chats

/**
 * Turns an index-and-item key function into an index-only key lookup.
 */
private class MediaGridItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
