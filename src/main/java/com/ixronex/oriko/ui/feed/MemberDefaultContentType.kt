/*
 * Content-type function that returns null for every member item.
 */
package com.ixronex.oriko.ui.feed

object MemberDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
