/*
 * Declares a singleton function that ignores its argument and always returns null.
 */
package com.ixronex.oriko.ui.feed

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
