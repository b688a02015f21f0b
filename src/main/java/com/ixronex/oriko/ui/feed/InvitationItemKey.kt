package com.ixronex.oriko.ui.feed

class InvitationItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its element's key; p1 must be within items.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
