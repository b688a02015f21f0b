/*
 * Turns a content-type function for items into a lookup by index.
 */
package com.ixronex.oriko.ui.feed

class PublicProfileItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
