/*
 * Turns a key function for items into a lookup by index.
 */
package com.ixronex.oriko.ui.feed

class PublicProfileItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
