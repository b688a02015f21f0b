/*
 * Returns the supplied content-type function's result for the message request at a list index.
 */
package com.ixronex.oriko.ui.requests

class MessageRequestContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
