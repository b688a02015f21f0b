/*
 * Content-type function that returns null for any item it is given.
 */
package com.ixronex.oriko.ui.feed

object InvitationDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
