/*
 * A key function that returns null for every item it is given.
 */
package com.ixronex.oriko.ui.requests

object FollowRequestNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
