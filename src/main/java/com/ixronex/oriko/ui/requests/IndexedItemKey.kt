package com.ixronex.oriko.ui.requests

// Maps a list index to the key of the item at that position.
private class IndexedItemKey(private val  key : (Any?) -> Any, private val items : List<Any?>) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size, or List.get throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
