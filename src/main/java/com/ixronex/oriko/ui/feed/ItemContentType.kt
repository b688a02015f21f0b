/*
 * Turns a per-item content-type lambda into a lookup by index over the items list.
 */
package com.ixronex.oriko.ui.feed

internal class ItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
