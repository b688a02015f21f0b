package com.ixronex.oriko.ui.feed

class MemberItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its element's key; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
