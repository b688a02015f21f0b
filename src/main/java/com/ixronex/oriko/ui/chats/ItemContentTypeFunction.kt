package com.ixronex.oriko.ui.chats

/**
 * Content-type function for the indexed chat LazyColumn items; no content type is set.
 */
internal class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check: an out-of-range index throws here.
        items[index]
        return null
    }
}
