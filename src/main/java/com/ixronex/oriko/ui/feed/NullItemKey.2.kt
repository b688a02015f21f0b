package com.ixronex.oriko.ui.feed

/**
 * Always returns null, whatever item it receives; one shared instance.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
