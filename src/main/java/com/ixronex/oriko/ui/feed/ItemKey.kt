/*
 * Turns a per-item key lambda into a lookup by index over the items list.
 */
package com.ixronex.oriko.ui.feed

internal class ItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
