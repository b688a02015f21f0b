/*
 * Returns the supplied key function's result for the item at a list index.
 */
package com.ixronex.oriko.ui.requests

class FollowRequestKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
