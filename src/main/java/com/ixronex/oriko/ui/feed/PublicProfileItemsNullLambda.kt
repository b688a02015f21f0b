/*
 * A function that ignores its argument and always returns null.
 */
package com.ixronex.oriko.ui.feed

object PublicProfileItemsNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
