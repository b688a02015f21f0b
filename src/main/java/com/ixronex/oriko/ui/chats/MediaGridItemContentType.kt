/*
 * Maps each grid index to a content type, which is always null.
 */
package com.ixronex.oriko.ui.chats

private class MediaGridItemContentType(
    private val items: List<Any>

) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
