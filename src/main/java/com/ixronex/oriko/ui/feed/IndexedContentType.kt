package com.ixronex.oriko.ui.feed

private class IndexedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /** Returns the content type of the item at the given index. */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
