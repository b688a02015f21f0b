package com.ixronex.oriko.ui.feed

private class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /** Returns the key of the item at the given index. */
    override fun invoke(index: Int): Any = key(items[index])
}
